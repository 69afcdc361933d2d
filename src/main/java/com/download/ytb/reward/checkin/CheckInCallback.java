/*
 * Receives a day item's check-in or reissue action, together with that day's entity.
 */
package com.download.ytb.reward.checkin;

import com.download.ytb.reward.checkin.entity.CheckInItemEntity;

public interface CheckInCallback {
    void onCheckIn(CheckInItemEntity entity);

    void onReissue(CheckInItemEntity entity);
}
