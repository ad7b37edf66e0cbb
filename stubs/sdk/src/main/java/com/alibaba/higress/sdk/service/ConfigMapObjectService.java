// Stand-in for the Higress admin SDK (not served by any registry): keeps the gateway objects in Kubernetes ConfigMaps.
package com.alibaba.higress.sdk.service;

import com.alibaba.higress.sdk.model.consumer.Credential;
import com.alibaba.higress.sdk.model.consumer.KeyAuthCredential;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1ConfigMap;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/**
 * Keeps the gateway objects of one kind as JSON in one ConfigMap of the controller namespace, one
 * data entry per object name. Kubernetes failures are thrown as IllegalStateException.
 */
public class ConfigMapObjectService<T> {
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Credential.class, new CredentialAdapter()).create();

    private final CoreV1Api api;
    private final String namespace;
    private final String configMapName;
    private final Class<T> type;
    private final Function<T, String> nameOf;

    ConfigMapObjectService(CoreV1Api api, String namespace, String configMapName, Class<T> type, Function<T, String> nameOf) {
        this.api = api;
        this.namespace = namespace;
        this.configMapName = configMapName;
        this.type = type;
        this.nameOf = nameOf;
    }

    public List<T> list() {
        List<T> objects = new ArrayList<>();
        V1ConfigMap configMap = read();
        if (null != configMap && null != configMap.getData()) {
            configMap.getData().values().forEach(json -> objects.add(GSON.fromJson(json, type)));
        }
        return objects;
    }

    /**
     * Returns null when there is no object of that name.
     */
    public T query(String name) {
        V1ConfigMap configMap = read();
        String json = null == configMap || null == configMap.getData() ? null : configMap.getData().get(key(name));
        return null == json ? null : GSON.fromJson(json, type);
    }

    public T addOrUpdate(T object) {
        V1ConfigMap configMap = read();
        boolean exists = null != configMap;
        if (!exists) {
            configMap = new V1ConfigMap().metadata(new V1ObjectMeta().name(configMapName).namespace(namespace));
        }
        if (null == configMap.getData()) {
            configMap.setData(new HashMap<>());
        }
        configMap.getData().put(key(nameOf.apply(object)), GSON.toJson(object));
        write(configMap, exists);
        return object;
    }

    public void delete(String name) {
        V1ConfigMap configMap = read();
        if (null != configMap && null != configMap.getData() && null != configMap.getData().remove(key(name))) {
            write(configMap, true);
        }
    }

    /**
     * ConfigMap keys allow only letters, digits, '-', '.' and '_': any other character (and '_'
     * itself) is written as '_' and its code in hex, so different names keep different keys.
     */
    private static String key(String name) {
        StringBuilder key = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (Character.isLetterOrDigit(c) && c < 128 || c == '-' || c == '.') {
                key.append(c);
            } else {
                key.append('_').append(Integer.toHexString(c)).append('_');
            }
        }
        return key.toString();
    }

    /**
     * Writes a credential with the fields of its own class; key-auth is the only kind read back.
     */
    private static final class CredentialAdapter implements JsonSerializer<Credential>, JsonDeserializer<Credential> {
        @Override
        public JsonElement serialize(Credential src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(src, src.getClass());
        }

        @Override
        public Credential deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return context.deserialize(json, KeyAuthCredential.class);
        }
    }

    private V1ConfigMap read() {
        try {
            return api.readNamespacedConfigMap(configMapName, namespace, null);
        } catch (ApiException e) {
            if (e.getCode() == 404) {
                return null;
            }
            throw new IllegalStateException("read ConfigMap " + configMapName + ": " + e.getResponseBody(), e);
        }
    }

    private void write(V1ConfigMap configMap, boolean exists) {
        try {
            if (exists) {
                api.replaceNamespacedConfigMap(configMapName, namespace, configMap, null, null, null, null);
            } else {
                api.createNamespacedConfigMap(namespace, configMap, null, null, null, null);
            }
        } catch (ApiException e) {
            throw new IllegalStateException("write ConfigMap " + configMapName + ": " + e.getResponseBody(), e);
        }
    }
}
