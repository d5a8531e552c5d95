/*
 * Update-check response. Rst gives version, force_update, down_uri and description as strings, and
 * it nests a Config that holds further string settings.
 */
package com.allaren.ficc.model.resp;

public class UpdateResp extends BaseResp {


    /**
     * result : {"version":"0.0.1","force_update":"","down_uri":"","description":"有新的版本，是否立即更新；描述吗？"}
     */

    public Rst result;

    public static class Rst {
        /**
         * version : 0.0.1
         * force_update :
         * down_uri :
         * description : 有新的版本，是否立即更新；描述吗？
         */


        public String version;
        public String force_update;
        public String down_uri;
        public String description;
        /**
         * Config does not appear in the sample result above.
         */
        public Config config;
    }

    /**
     * Every field is a String, so the delay setting needs parsing into a number before use.
     */
    public static class Config {
        /**
         * 用户获取成功设置页面H5地址
         */
        public String USER_SPREAD_PAGE;
        /**
         * 分享需求h5地址
         */
        public String USER_SHARE_PAGE;
        /**
         * 延迟获取设置页面（秒）
         */
        public String SET_NUM_GET_DELAY;
    }
}
