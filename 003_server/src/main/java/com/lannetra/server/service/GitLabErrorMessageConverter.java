/*
 * Turns a GitLabApiException into a Chinese message for users by checking its text against two
 * static tables, both filled once in the static initializer. One is a string table keyed by known
 * GitLab and HTTP error texts; the other holds case-insensitive regular expressions.
 * convertToChinese tries three steps in a fixed order and returns the first hit: exact string
 * lookup, then whole-message regex matching, then a case-insensitive substring search over the
 * string table's keys. A message that passes none of them is returned unchanged, and a null, empty
 * or blank message yields a fixed generic Chinese text. The tables are only read after class
 * initialization, so callers need no setup or call order.
 */
package com.lannetra.server.service;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.gitlab4j.api.GitLabApiException;

/**
 * GitLab API 异常信息转换工具类
 * 支持GitLab API错误信息的中文转换
 */
public class GitLabErrorMessageConverter {
    
    /**
     * 错误信息映射表
     */
    private static final Map<String, String> ERROR_MESSAGE_MAP = new HashMap<>();
    
    /**
     * 错误信息正则表达式映射
     */
    private static final Map<Pattern, String> PATTERN_MESSAGE_MAP = new HashMap<>();
    
    static {
        // HTTP 状态码相关错误
        ERROR_MESSAGE_MAP.put("405 Method Not Allowed", "当前合并模式不允许合并");
        // Exact keys must equal the whole exception message, including case and any surrounding
        // spaces. For example, "404 Project Not Found" is answered here with 项目未找到 before the
        // regex step, where it would also fit the broader 404 pattern. Codes 405, 502, 503 and 504
        // have no regex entry, so a longer text such as "502 Bad Gateway from proxy" only reaches
        // them through the substring step.
        ERROR_MESSAGE_MAP.put("404 Project Not Found", "项目未找到");
        ERROR_MESSAGE_MAP.put("404 Not Found", "资源未找到");
        ERROR_MESSAGE_MAP.put("403 Forbidden", "访问被拒绝，权限不足");
        ERROR_MESSAGE_MAP.put("401 Unauthorized", "抱歉，您没有权限执行此操作，请联系管理员获取对应权限");
        ERROR_MESSAGE_MAP.put("409 Conflict", "资源冲突，可能已存在");
        ERROR_MESSAGE_MAP.put("422 Unprocessable Entity", "请求无法处理，参数错误");
        ERROR_MESSAGE_MAP.put("500 Internal Server Error", "服务器内部错误");
        ERROR_MESSAGE_MAP.put("502 Bad Gateway", "网关错误");
        ERROR_MESSAGE_MAP.put("503 Service Unavailable", "服务不可用");
        ERROR_MESSAGE_MAP.put("504 Gateway Timeout", "网关超时");
        
        // GitLab 特定错误信息
        ERROR_MESSAGE_MAP.put("Branch already exists", "分支已存在");
        // These keys match only as the whole message or as a contiguous substring. A text such as
        // "Branch 'dev' does not exist" contains neither form, so the regex table below must catch
        // it instead.
        ERROR_MESSAGE_MAP.put("Branch does not exist", "分支不存在");
        ERROR_MESSAGE_MAP.put("Tag already exists", "标签已存在");
        ERROR_MESSAGE_MAP.put("Tag does not exist", "标签不存在");
        ERROR_MESSAGE_MAP.put("Project already exists", "项目已存在");
        ERROR_MESSAGE_MAP.put("User already exists", "用户已存在");
        ERROR_MESSAGE_MAP.put("Member already exists", "成员已存在");
        ERROR_MESSAGE_MAP.put("Member does not exist", "成员不存在");
        ERROR_MESSAGE_MAP.put("Access denied", "访问被拒绝");
        ERROR_MESSAGE_MAP.put("Permission denied", "权限被拒绝");
        ERROR_MESSAGE_MAP.put("Invalid credentials", "无效的凭据");
        ERROR_MESSAGE_MAP.put("Repository is empty", "仓库为空");
        ERROR_MESSAGE_MAP.put("File does not exist", "文件不存在");
        ERROR_MESSAGE_MAP.put("Directory does not exist", "目录不存在");
        ERROR_MESSAGE_MAP.put("Commit does not exist", "提交不存在");
        ERROR_MESSAGE_MAP.put("Merge request does not exist", "合并请求不存在");
        ERROR_MESSAGE_MAP.put("Pipeline does not exist", "流水线不存在");
        ERROR_MESSAGE_MAP.put("Issue does not exist", "问题不存在");
        ERROR_MESSAGE_MAP.put("Label does not exist", "标签不存在");
        ERROR_MESSAGE_MAP.put("Milestone does not exist", "里程碑不存在");
        ERROR_MESSAGE_MAP.put("Wiki page does not exist", "Wiki页面不存在");
        ERROR_MESSAGE_MAP.put("Snippet does not exist", "代码片段不存在");
        ERROR_MESSAGE_MAP.put("Deployment does not exist", "部署不存在");
        ERROR_MESSAGE_MAP.put("Environment does not exist", "环境不存在");
        ERROR_MESSAGE_MAP.put("Release does not exist", "发布版本不存在");
        ERROR_MESSAGE_MAP.put("Package does not exist", "包不存在");
        ERROR_MESSAGE_MAP.put("Registry repository does not exist", "注册表仓库不存在");
        ERROR_MESSAGE_MAP.put("Job does not exist", "作业不存在");
        ERROR_MESSAGE_MAP.put("Artifact does not exist", "制品不存在");
        ERROR_MESSAGE_MAP.put("Variable does not exist", "变量不存在");
        ERROR_MESSAGE_MAP.put("Hook does not exist", "钩子不存在");
        ERROR_MESSAGE_MAP.put("Key does not exist", "密钥不存在");
        ERROR_MESSAGE_MAP.put("Runner does not exist", "运行器不存在");
        ERROR_MESSAGE_MAP.put("Group does not exist", "组不存在");
        ERROR_MESSAGE_MAP.put("Namespace does not exist", "命名空间不存在");
        ERROR_MESSAGE_MAP.put("Personal snippet does not exist", "个人代码片段不存在");
        ERROR_MESSAGE_MAP.put("Project snippet does not exist", "项目代码片段不存在");
        
        // 常见的验证错误
        ERROR_MESSAGE_MAP.put("Invalid URL", "无效的URL");
        // The Invalid family has no regex counterparts, so apart from exact equality these keys
        // work only through the lowercase substring search, where short keys can sit inside longer
        // ones. "Invalid setting value" contains both "invalid set" and "invalid setting", so
        // which Chinese text comes back depends on HashMap iteration order, not on the order of
        // these put calls.
        ERROR_MESSAGE_MAP.put("Invalid email", "无效的邮箱地址");
        ERROR_MESSAGE_MAP.put("Invalid username", "无效的用户名");
        ERROR_MESSAGE_MAP.put("Invalid password", "无效的密码");
        ERROR_MESSAGE_MAP.put("Invalid token", "无效的令牌");
        ERROR_MESSAGE_MAP.put("Invalid format", "无效的格式");
        ERROR_MESSAGE_MAP.put("Invalid parameter", "无效的参数");
        ERROR_MESSAGE_MAP.put("Invalid request", "无效的请求");
        ERROR_MESSAGE_MAP.put("Invalid response", "无效的响应");
        ERROR_MESSAGE_MAP.put("Invalid method", "无效的方法");
        ERROR_MESSAGE_MAP.put("Invalid header", "无效的头部");
        ERROR_MESSAGE_MAP.put("Invalid body", "无效的正文");
        ERROR_MESSAGE_MAP.put("Invalid query", "无效的查询");
        ERROR_MESSAGE_MAP.put("Invalid path", "无效的路径");
        ERROR_MESSAGE_MAP.put("Invalid version", "无效的版本");
        ERROR_MESSAGE_MAP.put("Invalid type", "无效的类型");
        ERROR_MESSAGE_MAP.put("Invalid value", "无效的值");
        ERROR_MESSAGE_MAP.put("Invalid data", "无效的数据");
        ERROR_MESSAGE_MAP.put("Invalid content", "无效的内容");
        ERROR_MESSAGE_MAP.put("Invalid encoding", "无效的编码");
        ERROR_MESSAGE_MAP.put("Invalid charset", "无效的字符集");
        ERROR_MESSAGE_MAP.put("Invalid language", "无效的语言");
        ERROR_MESSAGE_MAP.put("Invalid locale", "无效的区域设置");
        ERROR_MESSAGE_MAP.put("Invalid timezone", "无效的时区");
        ERROR_MESSAGE_MAP.put("Invalid date", "无效的日期");
        ERROR_MESSAGE_MAP.put("Invalid time", "无效的时间");
        ERROR_MESSAGE_MAP.put("Invalid timestamp", "无效的时间戳");
        ERROR_MESSAGE_MAP.put("Invalid duration", "无效的持续时间");
        ERROR_MESSAGE_MAP.put("Invalid interval", "无效的间隔");
        ERROR_MESSAGE_MAP.put("Invalid period", "无效的周期");
        ERROR_MESSAGE_MAP.put("Invalid schedule", "无效的计划");
        ERROR_MESSAGE_MAP.put("Invalid trigger", "无效的触发器");
        ERROR_MESSAGE_MAP.put("Invalid action", "无效的操作");
        ERROR_MESSAGE_MAP.put("Invalid event", "无效的事件");
        ERROR_MESSAGE_MAP.put("Invalid condition", "无效的条件");
        ERROR_MESSAGE_MAP.put("Invalid rule", "无效的规则");
        ERROR_MESSAGE_MAP.put("Invalid policy", "无效的策略");
        ERROR_MESSAGE_MAP.put("Invalid configuration", "无效的配置");
        ERROR_MESSAGE_MAP.put("Invalid setting", "无效的设置");
        ERROR_MESSAGE_MAP.put("Invalid option", "无效的选项");
        ERROR_MESSAGE_MAP.put("Invalid choice", "无效的选择");
        ERROR_MESSAGE_MAP.put("Invalid selection", "无效的选定");
        ERROR_MESSAGE_MAP.put("Invalid filter", "无效的过滤器");
        ERROR_MESSAGE_MAP.put("Invalid sort", "无效的排序");
        ERROR_MESSAGE_MAP.put("Invalid order", "无效的顺序");
        ERROR_MESSAGE_MAP.put("Invalid limit", "无效的限制");
        ERROR_MESSAGE_MAP.put("Invalid offset", "无效的偏移量");
        ERROR_MESSAGE_MAP.put("Invalid page", "无效的页面");
        ERROR_MESSAGE_MAP.put("Invalid size", "无效的大小");
        ERROR_MESSAGE_MAP.put("Invalid count", "无效的计数");
        ERROR_MESSAGE_MAP.put("Invalid total", "无效的总数");
        ERROR_MESSAGE_MAP.put("Invalid number", "无效的数字");
        ERROR_MESSAGE_MAP.put("Invalid integer", "无效的整数");
        ERROR_MESSAGE_MAP.put("Invalid float", "无效的浮点数");
        ERROR_MESSAGE_MAP.put("Invalid double", "无效的双精度数");
        ERROR_MESSAGE_MAP.put("Invalid decimal", "无效的小数");
        ERROR_MESSAGE_MAP.put("Invalid boolean", "无效的布尔值");
        ERROR_MESSAGE_MAP.put("Invalid string", "无效的字符串");
        ERROR_MESSAGE_MAP.put("Invalid array", "无效的数组");
        ERROR_MESSAGE_MAP.put("Invalid object", "无效的对象");
        ERROR_MESSAGE_MAP.put("Invalid map", "无效的映射");
        ERROR_MESSAGE_MAP.put("Invalid list", "无效的列表");
        ERROR_MESSAGE_MAP.put("Invalid set", "无效的集合");
        ERROR_MESSAGE_MAP.put("Invalid tuple", "无效的元组");
        ERROR_MESSAGE_MAP.put("Invalid pair", "无效的对");
        ERROR_MESSAGE_MAP.put("Invalid triple", "无效的三元组");
        ERROR_MESSAGE_MAP.put("Invalid quad", "无效的四元组");
        ERROR_MESSAGE_MAP.put("Invalid quint", "无效的五元组");
        ERROR_MESSAGE_MAP.put("Invalid sext", "无效的六元组");
        ERROR_MESSAGE_MAP.put("Invalid sept", "无效的七元组");
        ERROR_MESSAGE_MAP.put("Invalid oct", "无效的八元组");
        ERROR_MESSAGE_MAP.put("Invalid non", "无效的九元组");
        ERROR_MESSAGE_MAP.put("Invalid dec", "无效的十元组");
        
        // 合并与钩子相关错误
        ERROR_MESSAGE_MAP.put("Branch cannot be merged", "无法合并当前分支");
        // The exact step compares case-sensitively, so this lowercase key there only matches a
        // message written exactly this way. The substring step lowercases both sides, so it also
        // accepts "Creation denied by custom hooks" inside a longer text.
        ERROR_MESSAGE_MAP.put("creation denied by custom hooks", "自定义钩子阻止了创建");
        
        // HTTP 状态码正则表达式
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*404.*Project.*Not Found.*", Pattern.CASE_INSENSITIVE), "项目未找到");
        // This pattern also fits every message the line above fits, such as "404 Project Not
        // Found: group/app". Because PATTERN_MESSAGE_MAP is a HashMap, the order in which the two
        // are tried is not set by these put calls, so overlapping patterns may yield either text.
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*404.*Not Found.*", Pattern.CASE_INSENSITIVE), "资源未找到");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*403.*Forbidden.*", Pattern.CASE_INSENSITIVE), "访问被拒绝，权限不足");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*401.*Unauthorized.*", Pattern.CASE_INSENSITIVE), "抱歉，您没有权限执行此操作，请联系管理员获取对应权限");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*409.*Conflict.*", Pattern.CASE_INSENSITIVE), "资源冲突，可能已存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*422.*Unprocessable.*", Pattern.CASE_INSENSITIVE), "请求无法处理，参数错误");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*500.*Internal.*Server.*Error.*", Pattern.CASE_INSENSITIVE), "服务器内部错误");
        
        // GitLab 特定错误模式
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Branch.*already.*exists.*", Pattern.CASE_INSENSITIVE), "分支已存在");
        // The wildcards let names or quotes sit between the keywords, so "Branch 'feature/x' does
        // not exist" matches and yields 分支不存在. Since .* can also span unrelated words, any message
        // with these words in this order, in any case, gets the same result.
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Branch.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "分支不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Tag.*already.*exists.*", Pattern.CASE_INSENSITIVE), "标签已存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Tag.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "标签不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Project.*already.*exists.*", Pattern.CASE_INSENSITIVE), "项目已存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*User.*already.*exists.*", Pattern.CASE_INSENSITIVE), "用户已存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Member.*already.*exists.*", Pattern.CASE_INSENSITIVE), "成员已存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Member.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "成员不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Access.*denied.*", Pattern.CASE_INSENSITIVE), "访问被拒绝");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Permission.*denied.*", Pattern.CASE_INSENSITIVE), "权限被拒绝");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Invalid.*credentials.*", Pattern.CASE_INSENSITIVE), "无效的凭据");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Repository.*is.*empty.*", Pattern.CASE_INSENSITIVE), "仓库为空");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*File.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "文件不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Directory.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "目录不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Commit.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "提交不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Merge.*request.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "合并请求不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Pipeline.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "流水线不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Issue.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "问题不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Label.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "标签不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Milestone.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "里程碑不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Wiki.*page.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "Wiki页面不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Snippet.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "代码片段不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Deployment.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "部署不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Environment.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "环境不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Release.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "发布版本不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Package.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "包不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Registry.*repository.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "注册表仓库不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Job.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "作业不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Artifact.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "制品不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Variable.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "变量不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Hook.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "钩子不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Key.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "密钥不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Runner.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "运行器不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Group.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "组不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Namespace.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "命名空间不存在");
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Personal.*snippet.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "个人代码片段不存在");
        // A message like "Project snippet does not exist" also fits the Snippet pattern above, so
        // it may come back as either 项目代码片段不存在 or 代码片段不存在 depending on map iteration order.
        PATTERN_MESSAGE_MAP.put(Pattern.compile(".*Project.*snippet.*does.*not.*exist.*", Pattern.CASE_INSENSITIVE), "项目代码片段不存在");
    }
    
    /**
     * 转换 GitLab API 异常信息为中文
     * 
     * @param exception GitLab API 异常
     * @return 中文错误信息
     */
    public static String convertToChinese(GitLabApiException exception) {
        // getMessage is called directly, so a null exception argument throws NullPointerException
        // here instead of producing the default text.
        String originalMessage = exception.getMessage();
        // trim is used only for this emptiness test; later steps use the untrimmed message. So "
        // 404 Not Found" misses the exact lookup but can still hit the regex or substring steps.
        if (originalMessage == null || originalMessage.trim().isEmpty()) {
            // The blank case returns before any table is consulted, so an empty message can never
            // be matched by the substring step.
            return "GitLab API 调用出错";
        }
        
        // 首先尝试精确匹配
        String chineseMessage = ERROR_MESSAGE_MAP.get(originalMessage);
        // A hit ends the search at once, so an exact key always takes priority over any pattern or
        // substring that would also fit the same text.
        if (chineseMessage != null) {
            return chineseMessage;
        }
        
        // 尝试正则表达式匹配
        for (Map.Entry<Pattern, String> entry : PATTERN_MESSAGE_MAP.entrySet()) {
            // The pattern map is walked in HashMap order and the first whole-message match wins;
            // only when every pattern fails does control reach the substring search.
            if (entry.getKey().matcher(originalMessage).matches()) {
                // For example, "Tag v1.2 already exists" misses the exact table, matches the Tag
                // already exists pattern and returns 标签已存在 here.
                return entry.getValue();
            }
        }
        
        // 尝试模糊匹配
        for (Map.Entry<String, String> entry : ERROR_MESSAGE_MAP.entrySet()) {
            // The test is a plain contains on lowercased text, so any key appearing anywhere in
            // the message counts, and the message is lowercased again on each pass. Tracing "403
            // Forbidden\nToken expired": exact lookup fails, the 403 pattern fails on the line
            // break, and here "403 forbidden" is found, giving 访问被拒绝，权限不足.
            if (originalMessage.toLowerCase().contains(entry.getKey().toLowerCase())) {
                // If no key is contained in the text, the loop ends and the method returns the
                // original message untouched, so callers must expect English GitLab text as a
                // possible result.
                return entry.getValue();
            }
        }
        
        // 如果都没有匹配到，返回原始消息
        return originalMessage;
    }
}
