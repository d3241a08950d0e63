package com.tf.quickdev.component.ui.datapool;

/**
 * 界面稳定数据池。本模块只注入它，不调用其成员
 */
public class StabilityUiDataPool {
}
