package com.bribetor.iflow.model;

/**
 * 首页广告图
 */
public class BannerInfo {
}
