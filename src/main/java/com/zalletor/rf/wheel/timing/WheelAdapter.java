package com.zalletor.rf.wheel.timing;

/**
 * 滚轮适配器接口
 */
public interface WheelAdapter {

    /**
     * 获取项目字符串，
     * -如果项号在范围项数>0是有效的位置。
     *
     * @param index   in range: 0 - items count - 1得到项索引
     * @return 请求项
     */
    String getItem(int index);

    /**
     * 获取项目的数量
     * @return 项目的数量
     */
    int getItemsCount();
    
    /**
     * 返回项的最大长度
     *
     * @return 最大的项长度
     */
    int getMaximumLength();
}
