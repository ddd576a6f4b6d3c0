/*
 * Sends a NewMessage as JSON over an OkHttp WebSocket that is opened on the first request and
 * reused afterwards, and returns a future that the listener completes with the decoded reply. The
 * URL is built from the fixed wss scheme, the host, the port and an endpoint looked up at
 * construction. The listener reads the shared resp field, and each request replaces it, so a reply
 * completes the future of the latest call. Server errors and failures come back as messages in the
 * future, not as exceptional completion.
 */
package com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.clients;

import android.content.Context;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ErrorCode;
import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.ProtocolError;
import com.quarelio.android.base.xmpp.protocolmessages.NewMessage;
import com.quarelio.android.base.xmpp.smack.services.conf.EndpointConfig;
import com.quarelio.android.base.xmpp.smack.services.services.reposervices.RepoService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import java8.util.concurrent.CompletableFuture;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketClient {

   protected final Logger logger = Logger.getLogger(getClass().getSimpleName());

   private WebSocket ws;
   /**
    * Connect and read timeouts are 300000 ms, five minutes each, and every socket this instance
    * opens uses this client.
    */
   private final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(300000, TimeUnit.MILLISECONDS).readTimeout(300000,
                                                                                                                            TimeUnit.MILLISECONDS).build();
   private String protocol = "wss";
   private String hostname;
   private int port;
   private String endpoint;

   /**
    * The listener reads this field when a reply arrives, so it completes whichever future the most
    * recent request created.
    */
   private CompletableFuture<NewMessage> resp;

   public WebSocketClient ( String hostname, int port, String service, Context ctx ) throws IOException {
      this.hostname = hostname;
      this.port = port;
      // The endpoint may be null, and request then answers with ERWC7001 instead of connecting.
      this.endpoint = EndpointConfig.getInstance ( ctx ).getEndPoint ( RepoService.getServiceName ( service ) );
   }

   public CompletableFuture<NewMessage> request ( NewMessage msg ) {
      try {
         this.resp = new CompletableFuture<>();
         String jsonBody = msg.getJson();
         if ( this.ws == null ) {
            if ( this.endpoint != null ) {
               String url = String.format ( "%s://%s:%d%s", protocol, hostname, port, endpoint );
               Request request = new Request.Builder ().get ().url ( url ).build ();
               // The socket connects asynchronously but is stored at once, so further requests
               // take the send branch even before onOpen runs.
               this.ws = client.newWebSocket ( request, new WebSocketListener () {
                  private static final int NORMAL_CLOSURE_STATUS = 1000;

                  @Override
                  public void onOpen ( WebSocket webSocket, Response response ) {
                     webSocket.send ( jsonBody );
                  }

                  @Override
                  public void onMessage ( WebSocket webSocket, String text ) {
                     try {
                        ObjectMapper objectMapper = new ObjectMapper ();
                        // A reply that is not a JSON object fails here with an IOException and
                        // becomes ERWC7004.
                        ObjectNode root = objectMapper.readValue ( text, ObjectNode.class );
                        // Server errors arrive as an object with an "error" key (and an optional
                        // "stackTrace") and become an error message instead of being decoded.
                        if ( root.has ( "error" ) ) {
                           resp.complete ( new NewMessage ( root.get ( "error" ).asText (), root.has ( "stackTrace" ) ? root.get ( "stackTrace" ).asText () : null ) );
                        } else {
                           NewMessage respToken = (NewMessage)NewMessage.decodeJson ( text, NewMessage.class );
                           resp.complete ( respToken );
                        }
                     } catch ( IOException e ) {
                        resp.complete ( ProtocolError.getErrorProtocolMessage ( ErrorCode.ERWC7004, e.toString () ) );
                     }
                  }

                  @Override
                  public void onMessage ( WebSocket webSocket, ByteString bytes ) {
                     resp.complete ( ProtocolError.getErrorProtocolMessage ( ErrorCode.ERWC7003, "ByteString response is currently not supported" ) );
                  }

                  @Override
                  public void onClosing ( WebSocket webSocket, int code, String reason ) {
                     // Answers a server close with status 1000; ws stays set, and once it is
                     // closing OkHttp's send returns false, which makes the next request open a
                     // new socket.
                     webSocket.close ( NORMAL_CLOSURE_STATUS, null );
                  }

                  @Override
                  public void onFailure ( WebSocket webSocket, Throwable t, Response response ) {
                     if ( t instanceof SocketException &&
                          "Socket closed".equals ( ( (SocketException) t ).getMessage () ) )
                        return;

                     // Connect errors and other failures complete with ERWC7003; only a
                     // SocketException whose message is exactly "Socket closed" returns without
                     // completing resp.
                     resp.complete ( ProtocolError.getErrorProtocolMessage ( ErrorCode.ERWC7003, t.toString () ) );
                  }
               } );
            } else
               this.resp.complete ( ProtocolError.getErrorProtocolMessage ( ErrorCode.ERWC7001 ) );
         } else {
            // The socket already exists, so the reply comes back through the listener created by
            // the first request. If the socket can no longer send, a new one is opened.
            if ( !ws.send ( jsonBody ) ) {
               this.ws = null;
               // The recursive call sees ws as null, opens a new socket, creates a fresh future
               // and returns it, so the recursion goes only one level deep.
               return request ( msg );
            }
         }
         return this.resp;
      } catch ( Exception e ) {
         // Exceptions thrown here, for example while building the request, yield an already
         // completed ERWC7002 future.
         return CompletableFuture.completedFuture ( ProtocolError.getErrorProtocolMessage ( ErrorCode.ERWC7002, e ) );
      }
   }
}
