/*
 * Spring MVC interceptor that lets a request through only if its session user is still active and
 * the license checks out, then saves an audit record of write operations once the request
 * finishes. preHandle stores the start time, a default result of "false", the domain header and,
 * for a session user, the username as request attributes. afterCompletion reads these back,
 * together with the menu, content, param and detail attributes set elsewhere during the request,
 * to build an MgrOperationLog. A rejected request gets a JSON body with code 401 plus CORS headers
 * and goes no further.
 */
package com.lannetra.server.config;

import com.alibaba.fastjson.JSONObject;
import com.lannetra.server.common.ShiroUtils;
import com.lannetra.server.common.StringUtils;
import com.lannetra.server.dao.MgrMenuRepository;
import com.lannetra.server.dao.MgrOperationLogRepository;
import com.lannetra.server.dao.MgrUserRepository;
import com.lannetra.server.entity.Domain;
import com.lannetra.server.entity.MgrMenu;
import com.lannetra.server.entity.MgrOperationLog;
import com.lannetra.server.entity.MgrUser;
import com.lannetra.server.exception.BusinessException;
import com.lannetra.server.service.LicenseService;
import com.lannetra.server.utils.PropertiesUtil;

import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class OperationLogInterceptor extends HandlerInterceptorAdapter {

    private static final Logger logger = Logger.getLogger(OperationLogInterceptor.class);

    @Autowired
    private MgrUserRepository mgrUserRepository;

    @Autowired
    private MgrOperationLogRepository mgrOperationLogRepository;

    @Autowired
    private MgrMenuRepository mgrMenuRepository;

    @Autowired
    private LicenseService licenseService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        logger.info("OperationLogInterceptor --> " + " " + request.getMethod() + " " + request.getRequestURI());
        //记录开始时间
        request.setAttribute("startTime", new Date());
        // Defaults the outcome to failure; afterCompletion records success only if this attribute
        // reads "true" when the request completes.
        request.setAttribute("result", "false");

            String domain = request.getHeader("domain");
            if (!StringUtils.isEmpty(domain)) {
                // A non-numeric domain header makes Long.parseLong throw out of preHandle; an
                // empty or absent header leaves the session domain unchanged.
                ShiroUtils.setSessionAttribute("domain", Long.parseLong(domain));
            }
            request.setAttribute("domain", domain);

            //阻止频繁创建会话，用token检验用户状态
            MgrUser user1 = (MgrUser)request.getSession().getAttribute("user");

            if (null != user1) {
                // The user held in the session is reloaded by token, so deletion or deactivation
                // after login takes effect on the next request.
                MgrUser user = mgrUserRepository.findOneByToken(user1.getToken());
            
                //用户不存在或用户已禁用,返回未授权
                if (null == user || user.getActive() == 0) {
                    //设置统一响应头部跨域(第一次请求端口不同会被拦截，需要设置跨域信息)
                    response.setHeader("Access-Control-Allow-Origin", request.getHeader("Origin"));
                    response.setHeader("Access-Control-Allow-Credentials", "true");
                    response.setContentType("application/json; charset=utf-8");
                    response.setCharacterEncoding("UTF-8");

                    PrintWriter out = response.getWriter();
                    JSONObject result = new JSONObject();
                    result.put("message", PropertiesUtil.getProperty("401"));
                    result.put("code", 401);
                    out.println(result);
                    out.flush();
                    out.close();
                    // Returning false stops the handler chain; the 401 body already written here
                    // is what the client receives.
                    return false;
                }
                Boolean checkPass = false;
                String licenseCache = null;
                //将用户信息放入request以便后续处理过程可以获取到
                request.setAttribute("username", user.getName());
            }
        //校验License是否合法
        try{
            // Runs for every request, including those with no session user; a BusinessException
            // from it becomes a 401 carrying the exception's message.
            licenseService.licenseCheck();
            //放行
            return true;
        }catch (BusinessException e){
            response.setHeader("Access-Control-Allow-Origin", request.getHeader("Origin"));
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setContentType("application/json; charset=utf-8");
            response.setCharacterEncoding("UTF-8");

            PrintWriter out = response.getWriter();
            JSONObject result = new JSONObject();
            result.put("message", e.getMessage());
            result.put("code", 401);
            out.println(result);
            out.flush();
            out.close();
            return false;
        }

    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        //可以获取到返回的视图
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
        //计算耗时并记录哪个用户在哪个时候对哪个模块进行了什么样的操作
        String operator = (String) request.getAttribute("username");
        if (StringUtils.isEmpty(operator)) {
            long count = mgrUserRepository.count();
            MgrUser mgrUser = mgrUserRepository.findOneByToken(request.getHeader("token"));
            if (null == mgrUser) {
                return ;
            }
            operator = mgrUser.getName();
        }
        Object startTime = request.getAttribute("startTime");
        Long duration = 0L;
        if( startTime!=null && startTime.toString() != "") {
            // Elapsed milliseconds since preHandle, e.g. a start time of 1000 ms and a current
            // time of 2250 ms give 1250.
            duration = System.currentTimeMillis() - ((Date) startTime).getTime();

        }



        MgrOperationLog log = new MgrOperationLog();
        String menu =  request.getAttribute("menu")+"";
        if (StringUtils.isEmpty(menu)){
            return;
        }
        log.setOperator(operator);
        log.setCreatedAt(new Date());
        //同CreatedAt
        log.setUpdatedAt(new Date());
        log.setDuration(duration);
        //先写死
        log.setOperatorRole(1);
        //若获取参数异常则domain默认为-1
        try {
            Domain domain = new Domain();
            Long domainId = -1L;
            try {
                // The attribute holds the raw header string; if it is null or not a number, the
                // exception is swallowed and the domain id stays -1.
                domainId = Long.valueOf(request.getAttribute("domain").toString());
            }catch (Exception e){

            }
            domain.setId(domainId);
            log.setDomain(domain);
        } catch (Exception e) {

        }

        //result:0成功/-1失败
        if ("true".equals(request.getAttribute("result"))) {
            log.setRes(0);
        } else {
            log.setRes(-1);
        }
        //如果不是增删改操作，后续均不执行。
        if ("OPTIONS".equalsIgnoreCase(request.getMethod()) || "GET".equalsIgnoreCase(request.getMethod())){
            return ;
        }

        // String concatenation turns a missing attribute into the text "null" rather than a null
        // field.
        log.setContent(request.getAttribute("content")+"");
        log.setParam(request.getAttribute("param") + "");
        log.setContentDetailsBefore(request.getAttribute("content_details_before") + "");
        log.setContentDetailsAfter(request.getAttribute("content_details_after") + "");

        String menuName = (String) request.getAttribute("menu");
        if (!StringUtils.isEmpty(menuName)){
            // The menu attribute is matched against a menu's description, not its id.
            MgrMenu mgrmenu = mgrMenuRepository.findByDescription(menuName);
            log.setMenu(mgrmenu);
        }


        //持久化数据库
        mgrOperationLogRepository.save(log);

    }
}
