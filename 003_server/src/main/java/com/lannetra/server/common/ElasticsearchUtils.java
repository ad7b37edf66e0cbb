/*
 * Reads container log lines from daily logstash indices in Elasticsearch, either one page at a
 * time for display or as a whole file streamed into an HTTP download. getHits builds and runs
 * every search: optional namespace, container and keyword filters, a time range that also picks
 * which daily indices to query, a sort on uid and searchAfter paging. query and downloadLog both
 * page by passing the sort value of a boundary hit back into getHits as the next cursor; query
 * walks a descending sort, while downloadLog walks an ascending one from the lowest value.
 */
package com.lannetra.server.common;

import com.lannetra.server.factory.FactoryCollection;
import com.lannetra.server.model.response.LogResponse;

import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.elasticsearch.action.admin.indices.get.GetIndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.IndicesClient;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Elasticsearch 日志查询工具类
 *
 */
public class ElasticsearchUtils {

    /**
     * Returns one page of messages joined into a single string, together with the cursor for the
     * next page and a page count derived from the total hits and size.
     */
    public static LogResponse query(Long domainId, String namespace, String container, String keyword, Date startDate, Date endDate, String scrollId, Integer size) throws Exception {
        SearchHits hits = getHits(domainId, namespace, container, keyword, startDate, endDate, scrollId, size, SortOrder.DESC);
        LogResponse res = new LogResponse();
        StringBuilder sb = new StringBuilder();
        List<SearchHit> list = Arrays.asList(hits.getHits());
        // Hits arrive in descending uid order, so walking backwards joins them in ascending order
        // and visits the page's last, smallest-valued hit first.
        ListIterator<SearchHit> listIterator = list.listIterator(list.size()); //反向迭代器
        while (listIterator.hasPrevious()) {
            SearchHit hit = listIterator.previous();
            // Only that first visited hit sets the cursor, so passing it back as scrollId
            // continues past it in the same descending order.
            if (null == res.getScrollId()) {
                res.setScrollId(String.valueOf(hit.getSortValues()[0]));
            }
            sb.append(hit.getSourceAsMap().get("message"));
        }
        res.setLog(sb.toString());
        long total = hits.totalHits;
        // Ceiling division: 25 hits at size 10 gives 24 / 10 + 1 = 3 pages; zero hits gives -1 /
        // 10 + 1 = 1, because integer division truncates toward zero.
        res.setPages((total - 1) / size + 1);
        return res;
    }

    /**
     * Runs one search with the domain's client and returns at most size hits, sorted on uid in the
     * given order.
     */
    public static SearchHits getHits(Long domainId, String namespace, String container, String keyword, Date startDate, Date endDate, String scrollId, Integer size, SortOrder sortOrder) throws Exception {
        RestHighLevelClient client = FactoryCollection.esClient(domainId);
        //1、创建search请求
        SearchRequest sr = new SearchRequest();
        //1.1 构建SearchSourceBuilder
        SearchSourceBuilder ssb = new SearchSourceBuilder();
        //TODO 排序字段上不确定有没有.keyword，如果没有.keyword排序不生效
        ssb.sort("uid.keyword", sortOrder);
        // With a cursor, the search resumes just after that sort value, which is how both callers
        // page.
        if (null != scrollId) {
            ssb.searchAfter(new Object[]{scrollId});
        }
        ssb.size(size).timeout(TimeValue.timeValueMinutes(2));
        ssb.fetchSource(new String[]{"message"}, new String[]{});
        // Each non-empty filter is a must clause, so all must match; with none set, the bool query
        // matches every document.
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        if (!StringUtils.isEmpty(namespace)) {
            boolQueryBuilder.must(QueryBuilders.termQuery("kubernetes.namespace_name.keyword", namespace));
        }
        if (!StringUtils.isEmpty(container)) {
            boolQueryBuilder.must(QueryBuilders.termQuery("kubernetes.container_name.keyword", container));
        }
        if (!StringUtils.isEmpty(keyword)) {
            // The keyword becomes *keyword* against the untokenised message, so it matches any
            // substring of the whole line.
            boolQueryBuilder.must(QueryBuilders.wildcardQuery("message.keyword", "*" + keyword + "*"));
        }
        // Unless both dates are given, the request names no index and no time filter is added.
        if (startDate != null && endDate != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            List<String> indices = new ArrayList<>(5);
            String index = "logstash-" + sdf.format(startDate);
            IndicesClient ic = client.indices();
            if (ic.exists(new GetIndexRequest().indices(index), RequestOptions.DEFAULT)) {
                indices.add(index);
            }
            Calendar start = Calendar.getInstance();
            start.setTime(startDate);
            long time = startDate.getTime();
            Calendar end = Calendar.getInstance();
            end.setTime(endDate);
            // Compares year, then day-of-year, so a range spanning a year end adds every day's
            // index.
            while (start.get(Calendar.YEAR) < end.get(Calendar.YEAR)
                    || (start.get(Calendar.YEAR) == end.get(Calendar.YEAR)
                    && start.get(Calendar.DAY_OF_YEAR) < end.get(Calendar.DAY_OF_YEAR))) {
                // The day is advanced before formatting, so the start day is covered by the check
                // above and every following day up to the end date's day is checked here.
                start.add(Calendar.DAY_OF_YEAR, 1);
                index = "logstash-" + sdf.format(start.getTime());
                if (ic.exists(new GetIndexRequest().indices(index), RequestOptions.DEFAULT)) {
                    indices.add(index);
                }
            }
            sr.indices(indices.toArray(new String[]{}));
            // Bounds are epoch milliseconds and inclusive at both ends, trimming hits inside the
            // first and last days' indices.
            boolQueryBuilder.must(QueryBuilders.rangeQuery("@timestamp").gte(time).lte(endDate.getTime()));
        }
        ssb.query(boolQueryBuilder);
        sr.source(ssb);
        SearchResponse response = client.search(sr, RequestOptions.DEFAULT);
        return response.getHits();
    }

    /**
     * Streams every matching message, in ascending uid order, into an attachment named fileName
     * plus .log, fetching 1000 hits per search.
     */
    public static void downloadLog(HttpServletRequest request, HttpServletResponse response, String namespace, String container, String fileName, Date startDate, Date endDate) throws Exception {
        response.reset();
        response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode(fileName + ".log", "UTF-8"));
        response.setContentType("application/octet-stream");
        // The domain comes from the current Shiro session and is unboxed to long, so a session
        // without a domain attribute cannot reach the search.
        long domain = ShiroUtils.getDomain();
        try (OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream())) {
            SearchHits hits = getHits(domain, namespace, container, null, startDate, endDate, null, 1000, SortOrder.ASC);
            // 记录上一页最后一条的排序值，用于 searchAfter 翻页
            String lastSortValue = null;
            Iterator<SearchHit> iterator = hits.iterator();
            while (iterator.hasNext()) {
                SearchHit hit = iterator.next();
                osw.write(String.valueOf(hit.getSourceAsMap().get("message")));
                osw.flush();
                lastSortValue = String.valueOf(hit.getSortValues()[0]);
            }
            long totalHits = hits.getTotalHits();
            // The page count is fixed from the first search's total: 2500 hits gives 2499 / 1000 +
            // 1 = 3 pages, so two more searches follow, each resuming after lastSortValue.
            long pages = (totalHits - 1) / 1000 + 1;
            if (pages > 1) {
                for (int i = 1; i < pages; i++) {
                    hits = getHits(domain, namespace, container, null, startDate, endDate, lastSortValue, 1000, SortOrder.ASC);
                    iterator = hits.iterator();
                    while (iterator.hasNext()) {
                        SearchHit hit = iterator.next();
                        osw.write(String.valueOf(hit.getSourceAsMap().get("message")));
                        osw.flush();
                        lastSortValue = String.valueOf(hit.getSortValues()[0]);
                    }
                }
            }
        }
    }

}
