/*
 * Serializable record for one scene: number, display name, icon id and a spare int. It is exposed
 * through accessors and summarised by toString, with no validation or defaults beyond Java's zero
 * and null.
 */
package com.zalletor.rf.bo;

import java.io.Serializable;

public class Scene implements Serializable {
    /**
     * Constant, so stored scenes still deserialize while the fields stay compatible.
     */
    private static final long serialVersionUID = -231878153078516787L;
    private int sceneNo; //场景编号
    private String sceneName; //场景名称
    private int picId; //图标ID
    private int bak; //备份位

    public int getSceneNo() {
        return sceneNo;
    }

    public void setSceneNo(int sceneNo) {
        this.sceneNo = sceneNo;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public int getPicId() {
        return picId;
    }

    public void setPicId(int picId) {
        this.picId = picId;
    }

    public int getBak() {
        return bak;
    }

    public void setBak(int bak) {
        this.bak = bak;
    }

    @Override
    public String toString() {
        return "Scene [sceneNo=" + sceneNo + ", sceneName=" + sceneName
                + ", picId=" + picId + ", bak=" + bak + "]";
    }


}
