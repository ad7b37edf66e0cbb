package com.lannetra.server.prometheus.model;

import java.util.List;

import lombok.Data;

/**
 * One series of a Prometheus query result: its labels (metric), the instant value [time, "value"]
 * and, for range queries, the values [[time, "value"], ...].
 */
@Data
public class KubeNodeResult {

    private Metric metric;

    /**
     * Holds Object because the pair mixes a numeric timestamp with a string value.
     */
    private List<Object> value;

    private List<List<String>> values;

    @Data
    public static class Metric {

        private String node;

        /**
         * Named after the Prometheus label, as EngineTask queries it (kubernetes_node).
         */
        private String kubernetes_node;

        private String namespace;
    }
}
