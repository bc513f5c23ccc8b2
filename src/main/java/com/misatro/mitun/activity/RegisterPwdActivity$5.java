package com.misatro.mitun.activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.misatro.mitun.R;

class RegisterPwdActivity$5 implements Response.ErrorListener {
    final RegisterPwdActivity activity;

    RegisterPwdActivity$5(RegisterPwdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.activity.stopPro();
        RegisterPwdActivity.setErrorMessage(this.activity, this.activity.getResources().getString(R.string.mine_takeMoney));
        RegisterPwdActivity.handlerOf(this.activity).sendEmptyMessage(3);
    }
}
