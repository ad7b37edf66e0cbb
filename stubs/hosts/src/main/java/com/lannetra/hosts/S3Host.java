// S3 host for the MinIO client: LocalS3 from Maven Central, served on 127.0.0.1:9000.
package com.lannetra.hosts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.robothy.netty.http.HttpRequest;
import com.robothy.netty.http.HttpRequestHandler;
import com.robothy.netty.initializer.HttpServerInitializer;
import com.robothy.netty.router.Router;
import com.robothy.s3.core.model.request.PutObjectOptions;
import com.robothy.s3.core.service.ObjectService;
import com.robothy.s3.rest.LocalS3;
import com.robothy.s3.rest.bootstrap.LocalS3Mode;
import com.robothy.s3.rest.handler.LocalS3RouterFactory;
import com.robothy.s3.rest.service.ServiceFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * S3 host for the MinIO client: LocalS3 (io.github.robothy:local-s3-rest, from Maven Central), an S3 server
 * with path-style buckets, objects and bucket policies, kept in memory. LocalS3's own start() binds every
 * interface, so this main serves LocalS3's router on 127.0.0.1 only, and adds the S3 XML namespace to its
 * XML answers. Usage: S3Host [port, default 9000] [access key] [secret key] (default minioadmin, minioadmin).
 * Any access key / secret key is accepted on the S3 API. Beside it, the two calls of the MinIO browser the
 * project makes: JSON-RPC Web.Login at /minio/webrpc gives a token for the access and secret key only, and
 * PUT /minio/upload/{bucket}/{key} with "Authorization: Bearer token" stores the body as that object.
 */
public final class S3Host {
    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";

    public static void main(String[] args) throws Exception {
        int port = Http.port(args, 9000);
        LocalS3 s3 = LocalS3.builder().port(port).mode(LocalS3Mode.IN_MEMORY).build();
        Method services = LocalS3.class.getDeclaredMethod("createServiceFactory");
        services.setAccessible(true);
        ServiceFactory factory = (ServiceFactory) services.invoke(s3);
        // S3 declares its XML in the namespace NS and older clients (minio 3.x) reject XML without it; LocalS3
        // leaves it out, so its own mapper is used with NS put on each root element but Error (S3 errors have none).
        XmlMapper xml = new XmlMapper(factory.getInstance(XmlMapper.class)) {
            @Override
            public String writeValueAsString(Object value) throws JsonProcessingException {
                String root = "^((<\\?.*?\\?>)?\\s*<(?!Error\\b)[A-Za-z]+)(?![^>]*xmlns=)";
                return super.writeValueAsString(value).replaceFirst(root, "$1 xmlns=\"" + NS + "\"");
            }
        };
        factory.register(XmlMapper.class, () -> xml);
        Router s3Router = LocalS3RouterFactory.create(factory);
        HttpRequestHandler browser = browser(factory.getInstance(ObjectService.class),
                args.length > 2 ? args[1] : "minioadmin", args.length > 2 ? args[2] : "minioadmin");
        Router router = (Router) Proxy.newProxyInstance(Router.class.getClassLoader(), new Class<?>[]{Router.class},
                (proxy, m, a) -> m.getName().equals("match") && ((HttpRequest) a[0]).getPath().startsWith("/minio/")
                        ? browser : m.invoke(s3Router, a));
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new HttpServerInitializer(new DefaultEventLoopGroup(8), router))
                .bind(InetAddress.getLoopbackAddress(), port).sync();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    private static HttpRequestHandler browser(ObjectService objects, String accessKey, String secretKey) {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        return (req, res) -> {
            String path = req.getPath();
            if (req.getMethod().equals(HttpMethod.POST) && path.equals("/minio/webrpc")) {
                JsonNode call = Http.JSON.readTree(new ByteBufInputStream(req.getBody()));
                JsonNode params = call.path("params");
                boolean login = call.path("method").asText().equals("Web.Login")
                        && accessKey.equals(params.path("username").asText()) && secretKey.equals(params.path("password").asText());
                // A login token here is a random UUID that stays valid until the process exits,
                // while the MinIO browser gives signed tokens that expire.
                String token = UUID.randomUUID().toString();
                if (login) {
                    tokens.add(token);
                }
                Map<String, Object> answer = login ? Map.of("token", token) : Map.of("code", -32000, "message", "Invalid Login");
                res.status(login ? HttpResponseStatus.OK : HttpResponseStatus.UNAUTHORIZED).putHeader("Content-Type", "application/json")
                        .write(Http.JSON.writeValueAsString(Map.of("jsonrpc", "2.0", "id", call.path("id"), login ? "result" : "error", answer)));
            } else if (req.getMethod().equals(HttpMethod.PUT) && path.matches("/minio/upload/[^/]+/.+")) {
                if (!tokens.contains(req.header("Authorization").orElse("").replaceFirst("^Bearer ", ""))) {
                    res.status(HttpResponseStatus.FORBIDDEN).write("Authentication failed, check your access credentials");
                    return;
                }
                String[] bucketKey = path.substring("/minio/upload/".length()).split("/", 2);
                objects.putObject(bucketKey[0], bucketKey[1], PutObjectOptions.builder().size(req.getBody().readableBytes())
                        .contentType(req.header("Content-Type").orElse("application/octet-stream"))
                        .content(new ByteBufInputStream(req.getBody())).build());
                res.status(HttpResponseStatus.OK);
            } else {
                res.status(HttpResponseStatus.NOT_FOUND).write("404 Not Found " + path);
            }
        };
    }
}
