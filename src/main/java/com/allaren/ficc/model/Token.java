/*
 * Wraps a response whose result carries a single token string.
 */
package com.allaren.ficc.model;

import com.allaren.ficc.model.resp.BaseResp;

public class Token extends BaseResp{
	public Rst result;

	public static class Rst {
		public String token;
	}
}
