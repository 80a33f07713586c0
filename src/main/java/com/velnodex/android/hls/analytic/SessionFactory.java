package com.velnodex.android.hls.analytic;

import android.os.Build;
import android.util.Log;

import com.velnodex.android.hls.analytic.impl.RequestHandler;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.EventListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class SessionFactory implements Runnable {

    /**
     * Creates a SessionFactory that can be used to create Sessions and process session requests. The
     * factory should be run as a thread.
     * @param creationListener the creation listener to pass the SessionFactory once initialised
     * @param properties the session properties to control session behaviour
     * @return a SessionFactory object
     */
    @SuppressWarnings("rawtypes")
    public static SessionFactory create(final EventListener<Session> creationListener, final Session.SessionProperties properties)
    {
		// Returns null below API 11; callers must null-check the result of create.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			YoLog.e("YoUtil", "Incompatible version of Android");
    		return null;
		}
		
		if (creationListener == null)
		{
			return null;
		}
		try
		{
			// Port 0 lets the OS pick a free port. Binding to localhost accepts only on-device
			// connections. A backlog of 0 uses the implementation default.
			ServerSocket serverSocket = new ServerSocket(0, 0, InetAddress.getByName("localhost"));
			serverSocket.setReuseAddress(true);
			return new SessionFactory(serverSocket, creationListener, properties);
		}
		catch (Exception e)
		{
			YoLog.e("YoUtil", "Failed to open ServerSocket");
			return null;
		}
    }
    
    /**
     * Creates a SessionFactory that can be used to create Sessions and process session requests. Calling
     * this method means that the SessionFactory service will be run on a start thread as opposed to relying
     * on API consumer to manage the thread, as done in create(). The factory will not be created if a host machine
     * is below Honeycomb.
     * @param creationListener the creation listener to pass the SessionFactory once initialised
     * @param properties the session properties to control session behaviour
     * @return a started SessionFactory object
     */
    public static SessionFactory createWithThread(final EventListener<Session> creationListener, final Session.SessionProperties properties)
    {
    	@SuppressWarnings("unchecked")
		SessionFactory factory = SessionFactory.create(creationListener, properties);
    	if (factory != null)
    	{
    		new Thread(factory).start();
    	}
		return factory;
    }
    
	private final ExecutorService mExecutor;
	private final BasicHttpContext mHttpContext = new BasicHttpContext();
	private final BasicHttpProcessor mHttpProcessor = new BasicHttpProcessor();
	private final HttpService mHttpService;
	private final int mPort;
	private final HttpRequestHandlerRegistry mRegistry = new HttpRequestHandlerRegistry();
	private final RequestHandler mRequestHandler;
	private boolean mRunning;
	private final ServerSocket mServerSocket;

	/**
	 * Creates a new SessionFactory serving HTTP requests on the given server socket.
	 * @param socket the server socket to accept connections on
	 * @param creationListener the creation listener passed to the request handler
	 * @param properties properties to configure session objects created by factory
	 */
    private SessionFactory(ServerSocket socket, final EventListener<Session> creationListener, final Session.SessionProperties properties)
    {
	    mServerSocket = socket;
	    mPort = mServerSocket.getLocalPort();
    	mExecutor = Executors.newSingleThreadExecutor();

    	// These interceptors add the Date, Server, Content-Length/Transfer-Encoding and Connection
    	// headers to every response.
    	mHttpProcessor.addInterceptor(new ResponseDate());
    	mHttpProcessor.addInterceptor(new ResponseServer());
    	mHttpProcessor.addInterceptor(new ResponseContent());
    	mHttpProcessor.addInterceptor(new ResponseConnControl());
	    mHttpService = new HttpService(mHttpProcessor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
	    
	    mRequestHandler = new RequestHandler(mPort, creationListener, properties);
	    // "*" routes every request path to the one RequestHandler.
	    mRegistry.register("*", mRequestHandler);
	    mHttpService.setHandlerResolver(mRegistry);

	    YoLog.d(com.velnodex.util.Constant.DEBUG_PROXY_INIT, "YoUtil", "SessionFactory listening on port" + mPort);
    }

	public String getMetadata(String assetId)
	{
		return mRequestHandler.getMetadata(assetId);
	}

	public int getPort()
	{
		return mPort;
	}

	public String getPlayerUrl(String input)
	{
		return "http://localhost:" + mPort + "/" + input;
	}

    /**
     * Serves one request on one accepted socket. Tasks share the single-thread executor, so
     * connections are handled one after another, and they share mHttpContext.
     */
    private class Task implements Runnable
	{
        private final Socket mSocket;

        public Task(Socket socket)
		{
        	mSocket = socket;
        }

		@Override
		public void run()
		{
			final DefaultHttpServerConnection serverConnection;

			try
			{
				serverConnection = new DefaultHttpServerConnection();
				serverConnection.bind(mSocket, new BasicHttpParams());

				YoLog.d(com.velnodex.util.Constant.DEBUG_PROXY_INIT, "YoUtil", "servicing request");
				// Only one request is handled per connection; the connection is shut down right
				// after it.
				mHttpService.handleRequest(serverConnection, mHttpContext);

				serverConnection.shutdown();
			}
			catch (final Throwable ioe)
			{
				String message = ioe.getMessage();
				if (message == null)
				{
					// Some throwables have no message, so toString() is used to give the log
					// something readable.
					message = ioe.toString();
				}
				YoLog.e("YoUtil", message);
				for (StackTraceElement ste : ioe.getStackTrace())
				{
					YoLog.e("YoUtil", ste.toString());
				}
			}
			finally
			{
				// The accepted socket is closed on every path, so a failed request leaves no
				// connection open.
				try
				{
					mSocket.close();
				}
				catch (IOException ioe)
				{
					// don't need to handle this exception
				}
			}
		}
    }

    @Override
    public void run()
    {
		try
		{
			// A factory shut down before this thread starts has a closed socket and does not run.
			mRunning = !mServerSocket.isClosed();
			while (mRunning)
			{
				try
				{
					// Blocks until a client connects. shutdown() closes the socket so this throws;
					// the loop then sees mRunning false and exits.
					Socket socket = mServerSocket.accept();
					Task task = new Task(socket);
					YoLog.d(com.velnodex.util.Constant.DEBUG_PROXY_INIT, "YoUtil", "accept connection on socket");
					mExecutor.execute(task);
				}
				catch (Throwable t)
				{
					Log.e("YoUtil", t.getMessage());
				}
			}
			// Reached only after shutdown. Tasks already queued still complete.
			mExecutor.shutdown();
		}
		catch (Throwable t)
		{
			Log.e("YoUtil", t.getMessage());
			for (StackTraceElement ste : t.getStackTrace())
			{
				Log.e("YoUtil", ste.toString());
			}
		}
    }

    public void shutdown()
    {
   		mRunning = false;
   		try
		{
   			// Closing the socket is what unblocks accept() in run().
   			mServerSocket.close();
   		}
   		catch (IOException ioe)
		{
   			// don't need to handle this exception
   		}

		YoLog.d(com.velnodex.util.Constant.DEBUG_LIFECYCLE, "YoUtil", "SessionFactory.shutdown - socket closed");
    }

	/**
	 * Listener interface to retrieve SessionFactory once its associated master playlists have been processed (if present).
	 *
	 */
    public interface SessionFactoryListener
    {
    	/**
    	 * Called when the SessionFactory has been returned and all stream definitions processed
    	 * @param factory the SessionFactory object
    	 */
    	void onMasterPlaylistProcessed(SessionFactory factory);
    }
}
