/*
 * Pairs a member list with one info object; with no annotations, the JSON keys must match the
 * field names.
 */
package com.leo.network.response;

import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONMyBaseBean;

import java.util.List;

public class BaseMembersResponse {
    public List<BaseMemberBean> list;
    public JSONMyBaseBean info;
}
