/*
 * Holds one member as info plus a list of base objects; JSON keys must match the field names.
 */
package com.leo.network.response;

import com.leo.network.model.BaseMemberBean;
import com.leo.network.model.JSONMyBaseBean;

import java.util.List;

public class MemberBasesResponse {
    public BaseMemberBean info;
    public List<JSONMyBaseBean> list;
}
