package app.recipe;

//clase que funcionara como el controlador de las recetas
public  abstract interface RecipeController
{
	/**
	 * init reads the session, so setSession must come first or no login or sync runs
	 */
	abstract void init();
	abstract void setSession(UserSession session);
	abstract void setView(RecipeListener callback);
	abstract void setPushToken(String token);
};
