package com.huawei.openkg.graph;

/**
 * 变量: 提供变量的值获取方法
 */
public interface Variable {

    /**
     * 获取变量的值
     *
     * @param names 变量名称, 以.分割, 以typeName.properName格式表示, (如person.world)
     * @return 变量的值
     */
    Object eval(String[] names);
}
