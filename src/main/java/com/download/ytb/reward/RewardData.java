/*
 * Holds the reward info that RewardFragment.onRefresh parses: user score and money, plus banner,
 * box and invite lists.
 */
package com.download.ytb.reward;

import java.util.List;

public class RewardData {

    public long score;
    public long money;

    public List<Banner> bannerLsit;

    public List<Box> boxLsit;

    public List<Invite> inviteLsit;

    public static class Banner {
    }

    public static class Box {
    }

    public static class Invite {
    }
}
