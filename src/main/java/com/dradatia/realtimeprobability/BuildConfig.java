package com.dradatia.realtimeprobability;

/**
 * 构建配置
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.dradatia.realtimeprobability";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "0.3.2-alpha01";
}
