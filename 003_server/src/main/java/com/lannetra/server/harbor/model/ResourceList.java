package com.lannetra.server.harbor.model;

import java.util.HashMap;

/**
 * Amounts of quota resources by name, for example "count" and "storage" (bytes); -1 is no limit.
 */
public class ResourceList extends HashMap<String, Long> {
}
