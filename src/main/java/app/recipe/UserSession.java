/*
 * Session data: loggedIn gates network requests, while uniqueId and version go into request
 * parameters.
 */
package app.recipe;

public class UserSession
{
	public String uniqueId;
	public boolean loggedIn;
	public boolean syncEnabled;
	public String version;

	public UserSession()
	{
		uniqueId = null;
		loggedIn = false;
		syncEnabled = false;
        version = null;
	}
};
