package app.recipe;

import android.os.AsyncTask;

import app.controller.Logger;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * posts form-encoded requests and reports each one through HttpListener, keyed by the command code
 * taken from the URL parameter
 */
public class RequestSender
{
	private final static String logTag = "e";
	//HTTP Client
	private final OkHttpClient client;
	//listener de los eventos del cliente
	private HttpListener listener;

	public RequestSender(HttpListener listener)
	{
		client = new OkHttpClient();
		this.listener = listener;
	}

	/**
	 * runs doPost off the calling thread, so the listener callbacks come from a pool thread
	 */
	private class PostTask extends AsyncTask<Void, Void, Void>
	{
		private int requestId;
		private Hashtable<String, String> params;
		private Hashtable<String, String> extra;

		public PostTask(int requestId, Hashtable<String, String> params, Hashtable<String, String> extra)
		{
			this.requestId = requestId;
			this.params = params;
			this.extra = extra;
		}

		@Override
		protected Void doInBackground(Void... param)
		{
			doPost(requestId, params, extra);
			return null;
		}
	};


	private void doPost(int requestId, Hashtable<String, String> params, Hashtable<String, String> extra)
	{
		FormBody.Builder builder = new FormBody.Builder();
		// every remaining parameter becomes a form field; send has already removed URL
		Enumeration<String> property = params.keys();

		while (property.hasMoreElements())
		{
			String key = property.nextElement();
			builder.add(key, params.get(key));
		}

		FormBody postBody = builder.build();
		Request request = new Request.Builder().url(buildUrl(requestId)).post(postBody).build();

		// in progress fires before the call, then completed or error follows
		listener.onHttpInProgress(requestId);

		try
		{
			Response response = client.newCall(request).execute();

			if (response.isSuccessful())
			{
				Headers headers = response.headers();
				Logger.debug(logTag, headers.toString());
				// string() reads the whole body into memory and closes it
				listener.onHttpCompleted(requestId, response.body().string());
			}
			else
			{
				response.close();
				listener.onHttpError(requestId);
			}
		}
		catch (IOException e)
		{
			Logger.warnAndRecord(logTag, "exception in doPost ", e);
			listener.onHttpError(requestId);
		}
	}


	/**
	 * every command posts to the same endpoint; the server tells them apart by the cmd field
	 */
	private String buildUrl(int id)
	{
		return System.getProperty("vankitchen.server", "https://recipes.example") + "/index.php";
	}

	/**
	 * manda un pedido al servidor remoto
	 * @param params parametros del pedido confeccionado segun el API del servidor
	 * @param extra datos extra del pedido
	 * @param async si es true el pedido se manda de forma asincronica
	 */
	public void send(Hashtable<String, String> params, Hashtable<String, String> extra, boolean async)
	{
		try
		{
			// a missing or non-numeric URL throws NumberFormatException, which is reported as
			// onHttpError(0)
			int requestId = Integer.valueOf(params.get("URL"));
			//quitar el parametro que lleva el tipo de pedido
			params.remove("URL");
			//si es asincronico, mandar el pedido usando el thread pool
			if (async)
			{
				PostTask task = new PostTask(requestId, params, extra);
				// the pool executor lets requests run in parallel instead of queueing behind each
				// other on the serial default
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			//si no, mandar el pedido de forma sincronica
			else
				doPost(requestId, params, extra);
		}
		catch (NumberFormatException e)
		{
			Logger.warnAndRecord(logTag, "exception in doPost (0)", e);
			listener.onHttpError(0);
		}
	}
}
