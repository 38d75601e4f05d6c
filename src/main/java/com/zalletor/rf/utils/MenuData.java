/*
 * Builds a new two-entry list of main-menu labels: home management first, then system settings.
 */
package com.zalletor.rf.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 生成菜单项的数据
 */
public class MenuData {
	
	/**
	 * 生成菜单项的数据
	 * @category menuData
	 * @return List<String>菜单项字段集合
	 */
	public static List<String> menuData() {
		List<String> names_list = new ArrayList<String>();
		names_list.add("家居管理");
		names_list.add("系统设置");
		return names_list;
	}

}
