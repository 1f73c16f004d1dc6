package com.huawei.android.hms.agent.game.handler;

import com.huawei.hms.support.api.entity.game.GameUserData;

/** Stand-in for the HMS agent's login handler: the result of HMSAgent.Game.login. */
public interface LoginHandler {
    void onResult(int retCode, GameUserData userData);

    void onChange();
}
