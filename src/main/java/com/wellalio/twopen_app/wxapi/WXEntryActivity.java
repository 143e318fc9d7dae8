package com.wellalio.twopen_app.wxapi;

import ee.forgr.plugin.capacitor_wechat.WechatResponseActivity;

/**
 * WeChat callback entry point in the package's `wxapi` subpackage. All
 * response handling is inherited from `WechatResponseActivity`.
 */
public class WXEntryActivity extends WechatResponseActivity {}
