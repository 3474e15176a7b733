package app.recipe;

/**
 * plain row filled by Gson from database JSON, so field names must match the keys
 */
public class Picture
{
	//id de imagen
	public long id;
	//id de la receta correspondiente
	public long recipeId;
	//nombre de el archivo en si
	public String name;
	//nombre del archivo de vista previa
	public String path;
	//fecha de creacion de la foto o modificacion
	public String date;
	//flag que marca si es la imagen de portada
	public boolean isProfile;

	public Picture(){}
};
