/*
 * Checks that HttpUtils.getAll hands back a 500 response with its status, already closed so that
 * getClient gives null.
 */
package com.velnodex.util.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest
{
    @Test
    public void aServerErrorResponseIsClosed() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // -1 sends the headers with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try
        {
            YoHttpResponse response = HttpUtils.getAll(new YoHttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/", ""));
            assertEquals(500, response.getStatus());
            // Closing the response closes its client and lets it go.
            assertNull(response.getClient());
        }
        finally
        {
            server.stop(0);
        }
    }
}
