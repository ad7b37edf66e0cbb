/*
 * Plain bean with three Integer settings, time, frequency and expire, for alarm recovery; each
 * stays null until its setter is called.
 */
package com.lannetra.server.model.response;

public class RecoveryAlarm {
    private Integer time;
    private Integer frequency;
    private Integer expire;

    public RecoveryAlarm() {
    }

    public Integer getTime() {
        return this.time;
    }

    public Integer getFrequency() {
        return this.frequency;
    }

    public Integer getExpire() {
        return this.expire;
    }

    public void setTime(Integer time) {
        this.time = time;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    public void setExpire(Integer expire) {
        this.expire = expire;
    }

}
