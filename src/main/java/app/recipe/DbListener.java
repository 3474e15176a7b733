package app.recipe;

import java.util.List;

/**
 * type is one of the CMD_ request codes, which RecipeManager switches on
 */
public  abstract interface DbListener
{
	//resultado de una operacion de la base de datos local
	abstract void onDbCompleted(int type, String response);
	//error en una operacion de la base de datos local
	abstract void onDbError(int type);
	//notificar al cargar datos en la DB local
	abstract void onDbListLoaded(List<String> dirs);
};
