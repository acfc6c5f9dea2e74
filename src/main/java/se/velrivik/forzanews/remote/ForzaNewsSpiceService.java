/*
 * Configures the RoboSpice service that runs the app's Google HTTP Client requests. It supplies a
 * request factory whose initializer turns unsuccessful HTTP statuses into StatusCodeException, a
 * Gson-backed cache, no default notification and a pool of 50 threads. Status maps numeric codes
 * to named states. StatusErrorHandler uses it to decide whether to throw and whether to attach the
 * server's parsed error message.
 */
package se.velrivik.forzanews.remote;

import android.app.Application;
import android.app.Notification;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

import java.io.IOException;

import se.velrivik.forzanews.misc.ForzaLogger;
import se.velrivik.forzanews.model.ServerMessage;

public class ForzaNewsSpiceService extends com.octo.android.robospice.GoogleHttpClientSpiceService
{
    @Override
    public HttpRequestFactory createRequestFactory()
    {
        // Passing StatusErrorHandler as the initializer installs it on every request this factory
        // builds.
        return com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport().createRequestFactory(new StatusErrorHandler());
    }

    @Override public com.octo.android.robospice.persistence.CacheManager createCacheManager(Application application) throws CacheCreationException
    {
        com.octo.android.robospice.persistence.CacheManager cacheManager = new com.octo.android.robospice.persistence.CacheManager();
        cacheManager.addPersister(new com.octo.android.robospice.persistence.googlehttpclient.json.GsonObjectPersisterFactory(application));
        return cacheManager;
    }

    @Override public Notification createDefaultNotification()
    {
        return null;
    }

    /**
     * NewsRefreshRequest blocks one pool thread while the feed requests it starts through the
     * SpiceManager run on others. Requests can run at the same time only up to this count.
     */
    @Override public int getThreadCount()
    {
        return 50;
    }

    public class StatusErrorHandler implements HttpRequestInitializer, HttpUnsuccessfulResponseHandler
    {

        @Override public void initialize(HttpRequest request)
        {
            request.setUnsuccessfulResponseHandler(this);
        }

        /**
         * Returning false means no retry. GONE and SERVER_ERROR throw without reading the body.
         * Any other status, including UNKNOWN, first tries to parse the body as a ServerMessage
         * and then throws with whatever was parsed, possibly null.
         */
        @Override public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) throws StatusCodeException
        {
            Status status = Status.getFromStatusCode(response.getStatusCode());
            boolean retry = false;
            switch (status)
            {
                case OK:
                case CREATED:
                case NO_CONTENT:
                    break;
                case GONE:
                case SERVER_ERROR:
                    throw new StatusCodeException(status, null);
                default:
                    ServerMessage serverMessage = null;
                    try
                    {
                        // parseAs reads through the request's parser, so a JSON parser is set
                        // before the error body is parsed. A parse failure leaves serverMessage
                        // null.
                        response.getRequest().setParser(new com.google.api.client.json.gson.GsonFactory().createJsonObjectParser());
                        serverMessage = response.parseAs(ServerMessage.class);
                    } catch (IOException e)
                    {
                    }
                    ForzaLogger.logDebug(String.format("Request error url = %s,\nstatus = %s,\nmsg = %s", request.getUrl(), status, serverMessage));
                    throw new StatusCodeException(status, serverMessage);
            }
            return retry;
        }
    }


    /**
     * Carries the Status and the server's error message. The message is null for GONE and
     * SERVER_ERROR, or when the body could not be parsed.
     */
    public static class StatusCodeException extends IOException
    {
        private Status statusCode;
        private ServerMessage serverMessage;

        public StatusCodeException(Status statusCode, ServerMessage serverMessage)
        {
            this.statusCode = statusCode;
            this.serverMessage = serverMessage;
        }

        public ServerMessage getServerMessage()
        {
            return serverMessage;
        }

        public Status getStatusCode()
        {
            return statusCode;
        }
    }

    /**
     * The known HTTP codes; the ok flag is true only for 200, 201 and 204.
     */
    public enum Status
    {
        UNKNOWN(0),
        OK(200, true),
        CREATED(201, true),
        NO_CONTENT(204, true),
        BAD_REQUEST(400),
        NOT_FOUND(404),
        GONE(410),
        UNPROCESSABLE_ENTITY(422),
        SERVER_ERROR(500);

        private int messageCode;
        private boolean ok = false;

        Status(int messageCode)
        {
            this(messageCode, false);
        }

        Status(int messageCode, boolean ok)
        {
            this.messageCode = messageCode;
            this.ok = ok;
        }

        public boolean isOk()
        {
            return ok;
        }

        /**
         * An exact match wins. An unmatched code from 501 to 599 falls back to SERVER_ERROR, and
         * anything else to UNKNOWN. Example: 503 gives SERVER_ERROR, 401 gives UNKNOWN and 404
         * gives NOT_FOUND.
         */
        public static Status getFromStatusCode(int messageCode)
        {
            Status result = UNKNOWN;
            for (Status status : Status.values())
            {
                if (status.messageCode == messageCode)
                {
                    result = status;
                    break;
                }
            }
            if (result == UNKNOWN && messageCode > 500 && messageCode < 600)
            {
                result = SERVER_ERROR;
            }
            return result;
        }
    }
}
