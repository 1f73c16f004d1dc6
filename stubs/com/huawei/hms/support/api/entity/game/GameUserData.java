package com.huawei.hms.support.api.entity.game;

/** Stand-in for the HMS player data: only whether the player is authorized (1) or not. */
public class GameUserData {
    private final int isAuth;

    public GameUserData(int isAuth) {
        this.isAuth = isAuth;
    }

    public int getIsAuth() {
        return isAuth;
    }
}
