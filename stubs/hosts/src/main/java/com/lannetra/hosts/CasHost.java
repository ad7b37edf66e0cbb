// CAS sign-in stand-in (login, serviceValidate) on 127.0.0.1:8085.
package com.lannetra.hosts;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * CAS server stand-in for the portal's sign-in (shiro-cas / cas-client ticket validators, CAS 2.0 and 3.0
 * protocol). GET /login?service=URL&username=NAME issues a service ticket for that user and redirects to
 * the service with ?ticket=ST-n (without username it shows a sign-in form; no password is checked);
 * /serviceValidate, /p3/serviceValidate and /proxyValidate validate a ticket once, for the service it was
 * issued to, answering the user and a cn attribute; /logout redirects to ?service. Usage: CasHost [port, default 8085].
 */
public final class CasHost {
    private static final Map<String, String[]> TICKETS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong();

    public static void main(String[] args) throws Exception {
        Http.Router r = new Http.Router()
                .on("GET", "/login", CasHost::login)
                .on("POST", "/login", CasHost::login)
                .on("GET", "/serviceValidate", CasHost::validate)
                .on("GET", "/p3/serviceValidate", CasHost::validate)
                .on("GET", "/proxyValidate", CasHost::validate)
                .on("GET", "/p3/proxyValidate", CasHost::validate)
                .on("GET", "/logout", q -> q.param("service") == null ? Http.Res.text(200, "text/plain", "logged out")
                        : Http.Res.text(302, null, "").header("Location", q.param("service")));
        Http.serve(Http.port(args, 8085), r);
    }

    private static Object login(Http.Req q) {
        String service = q.param("service", "");
        String user = q.param("username");
        if (user == null || user.isEmpty()) {
            return Http.Res.text(200, "text/html; charset=utf-8", "<form method=\"post\" action=\"login\"><input name=\"username\">"
                    + "<input type=\"hidden\" name=\"service\" value=\"" + service.replace("\"", "&quot;") + "\"><button>Sign in</button></form>");
        }
        String ticket = "ST-" + SEQ.incrementAndGet() + "-" + Long.toHexString(System.nanoTime());
        TICKETS.put(ticket, new String[]{user, service});
        if (service.isEmpty()) {
            return Http.Res.text(200, "text/plain", ticket);
        }
        String location = service + (service.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8);
        return Http.Res.text(302, null, "").header("Location", location);
    }

    private static Object validate(Http.Req q) {
        String ticket = q.param("ticket", "");
        String[] t = TICKETS.remove(ticket);
        String body;
        if (t == null || !t[1].equals(q.param("service", ""))) {
            body = "<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket " + esc(ticket) + " not recognized</cas:authenticationFailure>";
        } else {
            body = "<cas:authenticationSuccess><cas:user>" + esc(t[0]) + "</cas:user><cas:attributes><cas:cn>" + esc(t[0])
                    + "</cas:cn></cas:attributes></cas:authenticationSuccess>";
        }
        return Http.Res.text(200, "application/xml; charset=utf-8", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
