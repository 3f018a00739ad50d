/* Stand-in for the yingyongduoduo ad SDK's IData constants (private, not served). */
package com.yingyongduoduo.ad.utils;

public interface IData {
    String DEFAULT_GZH_CACHE = "gzhcache";
}
