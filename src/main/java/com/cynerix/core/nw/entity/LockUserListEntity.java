/*
 * Carries a list of users with access to a lock, each giving a user id, a user name and start and
 * end dates as strings.
 */
package com.cynerix.core.nw.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class LockUserListEntity extends CommonEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * userList
     */
    private List<LockUserListEntity.LockPwdShareData> data;

    /**
     * Returns null until setData is called, since data has no initializer.
     */
    public List<LockPwdShareData> getData() {
        return data;
    }

    public void setData(List<LockPwdShareData> data) {
        this.data = data;
    }

    /**
     * Shares its simple name with the item class in LockPwdShareListEntity but is a separate type.
     * It declares no serialVersionUID, so the runtime derives one from the class shape and it
     * changes whenever the fields change.
     */
    public static final class LockPwdShareData implements Serializable {
        /**
         * 被分享用户Id
         */
        String userId;
        /**
         * 被分享用户名称
         */
        String userName;

        String startDate;

        String endDate;

        public final String getUserId() {
            return userId;
        }

        public final void setUserId(String userId) {
            this.userId = userId;
        }

        public final String getUserName() {
            return userName;
        }

        public final void setUserName(String userName) {
            this.userName = userName;
        }

        /**
         * Null becomes "" and is stored back; the end date getter does the same.
         */
        public final String getStartDate() {
            if (TextUtils.isEmpty(startDate)) {
                startDate = "";
            }
            return startDate;
        }

        public final void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public final String getEndDate() {
            if (TextUtils.isEmpty(endDate)) {
                endDate = "";
            }
            return endDate;
        }

        public final void setEndDate(String endDate) {
            this.endDate = endDate;
        }
    }
}
