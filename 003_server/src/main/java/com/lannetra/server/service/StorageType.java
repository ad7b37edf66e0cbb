/*
 * Lists storage backends, pairing each backend's lowercase name with a fixed integer code,
 * numbered 0 through 8 in declaration order.
 */
package com.lannetra.server.service;

public enum StorageType {
    LOCAL("local",0),
    GLUSTERFS("glusterfs",1),
    CEPH("cephrbd",2),
    LONGHORN("longhorn",3),
    CEPHFS("cephfs",4),
    LEOFS("leofs",5),
    YRCLOUD("yrcloud",6),
    SUGON("parastor",7),
    KADALU("kadalu",8),
    ;


    StorageType(String name,Integer type) {
        this.name = name;
        this.type = type;
    }

    private final String name;
    private final Integer type;

    public String getName(){return name;}
    public Integer getType(){return type;}
}
