package com.cydato.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionAdapterTest extends AppTest {
    @Test
    public void createTaskStoresItOrReturns1418AtTheLimit() throws Exception {
        signIn("alice-code");
        TaskModel task = new TaskModel();
        task.definition.name = "Oil price";
        task.definition.url = "https://prices.example/oil";
        assertEquals(200, ConnectionAdapter.CreateTask(task, context));
        TaskModel[] tasks = ConnectionAdapter.get_tasks(context, null);
        assertEquals("Oil price", tasks[tasks.length - 1].definition.name);

        signIn("bob-code");
        assertEquals(1418, ConnectionAdapter.CreateTask(task, context));
    }

    @Test
    public void authReturnsTheStatusAndStoresOnlyAnIssuedToken() {
        assertEquals(400, ConnectionAdapter.auth("wrong", "client", "secret", context));
        assertNull(Config.getmToken(context));
        assertEquals(200, ConnectionAdapter.auth("alice-code", "client", "secret", context));
        assertEquals(Config.getmToken(context), ConnectionAdapter.get_token());
    }

    @Test
    public void unauthorizedCallsThrowOrReturn401() throws Exception {
        Config.setmToken("expired", context);
        for (Callable<?> call : Arrays.<Callable<?>>asList(
                () -> ConnectionAdapter.get_folder_content(context, null),
                () -> ConnectionAdapter.get_user_info(context))) {
            try {
                call.call();
                fail();
            } catch (UnauthorizedException expected) {
            }
        }
        assertEquals(401, ConnectionAdapter.DeleteTask("t1", context));
        assertEquals(401, ConnectionAdapter.CopyTask("share-news", context));
    }

    /**
     * Serves the app's port from a scripted server: the statuses and bodies given, one a request,
     * each with a rotated token.
     */
    private AtomicInteger script(int[] statuses, String[] bodies) throws Exception {
        int port = URI.create(System.getProperty("cydato.api")).getPort();
        API.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AtomicInteger requests = new AtomicInteger();
        server.createContext("/", exchange -> {
            int i = Math.min(requests.getAndIncrement(), statuses.length - 1);
            byte[] body = bodies[i].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Auth-Token", "rotated-" + i);
            exchange.sendResponseHeaders(statuses[i], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stopScripted = () -> server.stop(0);
        return requests;
    }

    private Runnable stopScripted;

    private void unscript() {
        stopScripted.run();
        restartApi();
    }

    @Test
    public void emptyAnswersAreRetriedAndARotatedTokenIsKept() throws Exception {
        Config.setmToken("first", context);
        AtomicInteger requests = script(new int[] {200, 200, 200}, new String[] {"", "", "[{\"id\":\"t9\"}]"});
        try {
            TaskModel[] tasks = ConnectionAdapter.get_tasks(context, new String[] {"t9"});
            assertEquals("t9", tasks[0].id);
            assertEquals(3, requests.get());
            assertEquals("rotated-2", Config.getmToken(context));
        } finally {
            unscript();
        }
    }

    @Test
    public void threeFailedAttemptsGiveNullAndA401IsNotRetried() throws Exception {
        AtomicInteger requests = script(new int[] {200}, new String[] {""});
        try {
            assertNull(ConnectionAdapter.get_popular_labels(context));
            assertEquals(3, requests.get());
        } finally {
            unscript();
        }
        requests = script(new int[] {401}, new String[] {"{}"});
        try {
            ConnectionAdapter.get_tasks(context, null);
            fail();
        } catch (UnauthorizedException expected) {
            assertEquals(1, requests.get());
        } finally {
            unscript();
        }
    }
}
