/*
 * Holds one check-in task entry as plain string fields. Only getters and toString are declared, so
 * the fields change only through reflection.
 */
package com.download.ytb.reward.checkin.entity;

public class CheckInItemEntity {

    private String seq;//任务流水号
    private String title; //任务标题
    private String reward;//用户获得的奖励
    /**
     * rewardtype has no getter; toString is the only code here that reads it.
     */
    private String rewardtype;//奖励的类型
    private String status;//签到状态

    public String getSeq() {
        return seq;
    }

    public String getTitle() {
        return title;
    }

    public String getReward() {
        return reward;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "CheckInItemEntity{" +
                "seq='" + seq + '\'' +
                ", title='" + title + '\'' +
                ", reward='" + reward + '\'' +
                ", rewardtype='" + rewardtype + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
