// S3 host for the MinIO client: LocalS3 from Maven Central, served on 127.0.0.1:9000.
package com.lannetra.hosts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.robothy.netty.initializer.HttpServerInitializer;
import com.robothy.s3.rest.LocalS3;
import com.robothy.s3.rest.bootstrap.LocalS3Mode;
import com.robothy.s3.rest.handler.LocalS3RouterFactory;
import com.robothy.s3.rest.service.ServiceFactory;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * S3 host for the MinIO client: LocalS3 (io.github.robothy:local-s3-rest, from Maven Central), an S3 server
 * with path-style buckets, objects and bucket policies, kept in memory. LocalS3's own start() binds every
 * interface, so this main serves LocalS3's router on 127.0.0.1 only, and adds the S3 XML namespace to its
 * XML answers. Usage: S3Host [port, default 9000].
 * Any access key / secret key is accepted.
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
        new ServerBootstrap().group(new NioEventLoopGroup(1), new NioEventLoopGroup())
                .channel(NioServerSocketChannel.class)
                .childHandler(new HttpServerInitializer(new DefaultEventLoopGroup(8), LocalS3RouterFactory.create(factory)))
                .bind(InetAddress.getLoopbackAddress(), port).sync();
        System.out.println("listening on 127.0.0.1:" + port);
    }
}
