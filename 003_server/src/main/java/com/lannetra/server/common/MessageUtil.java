/*
 * Resolves i18n message codes through Spring's MessageSource. The getMessage overloads pick the
 * locale from a cookie named language on the current servlet request, found through
 * RequestContextHolder, and default to Chinese. getMessageJson returns the Chinese and US English
 * texts together, and getMessageZh and getMessageEn fix the locale whatever the request carries.
 */
package com.lannetra.server.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 用于获取国际化i18n消息的工具类。
 */
@Component
public class MessageUtil {
    @Autowired
    private MessageSource messageSource;

    /**
     * 根据消息定义的key和当前locale值来获取相应的消息。
     *
     * @param code 消息的key
     * @return 返回根据当前locale获取到的相应消息
     * @throws NoSuchMessageException 如果没有找到相应的消息，抛出此异常
     */
    public String getMessage(String code) throws NoSuchMessageException {
        // Off a request thread (async tasks) there is no cookie, so the default language applies.
        HttpServletRequest request = currentRequest();
        Cookie[] cookies = request == null ? null : request.getCookies();
        // Any cookie value other than en, such as fr or an empty value, leads to Locale.CHINA
        // below.
        String language = "zh";
        if (null != cookies && cookies.length > 0) {
            for (Cookie cookie : cookies) {
                if ("language".equals(cookie.getName())) {
                    language = cookie.getValue();
                    // If several language cookies are sent, the first one wins.
                    break;
                }
            }
        }
        String message;
        if ("en".equals(language)) {
            message = messageSource.getMessage(code, null, Locale.US);
        } else {
            message = messageSource.getMessage(code, null, Locale.CHINA);
        }
        return message;
    }

    /**
     * 根据消息定义的key和当前locale值来获取相应的格式化后的消息。
     *
     * @param code 消息的key
     * @param args 消息中的占位参数
     * @return 返回根据当前locale获取到的相应消息
     * @throws NoSuchMessageException 如果没有找到相应的消息，抛出此异常
     */
    public String getMessage(String code, String[] args) throws NoSuchMessageException {
        // Uses the same cookie rule as the one-argument form, with args filling the message
        // placeholders.
        HttpServletRequest request = currentRequest();
        Cookie[] cookies = request == null ? null : request.getCookies();
        String language = "zh";
        if (null != cookies && cookies.length > 0) {
            for (Cookie cookie : cookies) {
                if ("language".equals(cookie.getName())) {
                    language = cookie.getValue();
                    break;
                }
            }
        }
        String message;
        if ("en".equals(language)) {
            message = messageSource.getMessage(code, args, Locale.US);
        } else {
            // Unlike the one-argument form, a non-en language falls back to the request's
            // Accept-Language locale, so a zh cookie sent with Accept-Language fr asks
            // MessageSource for fr.
            message = messageSource.getMessage(code, args, request == null ? Locale.CHINA : request.getLocale());
        }
        return message;
    }

    /**
     * Returns null when the calling thread has no bound servlet request, for example outside
     * request handling.
     */
    private static HttpServletRequest currentRequest() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getRequest();
    }

    /**
     * 根据消息定义的key和当前locale值来获取相应的国际化消息JSON格式化后的消息。
     *
     * @param code 消息的key
     * @return 返回根据当前locale获取到的相应消息
     */
    public String getMessageJson(String code) {
        // Ignores the cookie and looks up both locales, giving an object with zh and en keys.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("zh", messageSource.getMessage(code, null, Locale.CHINA));
        jsonObject.put("en", messageSource.getMessage(code, null, Locale.US));
        return jsonObject.toString();
    }

    /**
     * 根据消息定义的key和当前locale值来获取相应的国际化消息JSON格式化后的消息。
     *
     * @param code 消息的key
     * @param argsZh 中文消息中的占位参数
     * @param argsEn 英文消息中的占位参数
     * @return 返回根据当前locale获取到的相应消息
     */
    public String getMessageJson(String code, String[] argsZh, String[] argsEn) {
        JSONObject jsonObject = new JSONObject();
        // Each language gets its own placeholder array, so the arguments can differ per language.
        jsonObject.put("zh", messageSource.getMessage(code, argsZh, Locale.CHINA));
        jsonObject.put("en", messageSource.getMessage(code, argsEn, Locale.US));
        return jsonObject.toString();
    }

    /**
     * 根据消息定义的key和当前locale值来获取相应的国际化消息JSON格式化后的消息。
     *
     * @param code 消息的key
     * @param args 消息中的占位参数，作用于所有国家
     * @return 返回根据当前locale获取到的相应消息
     */
    public String getMessageJson(String code, String[] args) {
        JSONObject jsonObject = new JSONObject();
        // The same args fill both the Chinese and English templates.
        jsonObject.put("zh", messageSource.getMessage(code, args, Locale.CHINA));
        jsonObject.put("en", messageSource.getMessage(code, args, Locale.US));
        return jsonObject.toString();
    }

    /**
     * 仅获取中文信息
     *
     * @param code Message的code
     * @return 返回中文信息
     * @throws NoSuchMessageException No such message exception
     */
    public String getMessageZh(String code) throws NoSuchMessageException {
        // Always uses Locale.CHINA, whatever the language cookie says.
        return messageSource.getMessage(code, null, Locale.CHINA);
    }

    /**
     * 仅获取英文信息
     *
     * @param code Message的code
     * @return 返回英文信息
     * @throws NoSuchMessageException No such message exception
     */
    public String getMessageEn(String code) throws NoSuchMessageException {
        return messageSource.getMessage(code, null, Locale.US);
    }

}
