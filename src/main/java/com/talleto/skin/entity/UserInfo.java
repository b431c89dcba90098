/*
 * Serializable model of a user-info response, matching the JSON sample in the class comment. It
 * holds a numeric response code, a request id string and a nested Data block with the customer's
 * sex code, id, name, mobile number and header image URL. Getters and setters are plain field
 * access, and both toString methods print every field for logging.
 */
package com.talleto.skin.entity;

import java.io.Serializable;

public class UserInfo implements Serializable {

    /**
     * responeCode : 0
     * requestId : ed23f74f409dbbb6a5bf00796ff70969
     * data : {"sex":1,"customerId":"123456","name":"婴幼儿","mobile":"","headerUrl":""}
     */

    public int responeCode;
    public String requestId;
    public Data data;

    public int getResponeCode() {
        return responeCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public Data getData() {
        return data;
    }

    public void setResponeCode(int responeCode) {
        this.responeCode = responeCode;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * String concatenation calls data.toString() here, or inserts null when data is unset.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "responeCode=" + responeCode +
                ", requestId='" + requestId + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * Data is an inner, non-static class, so every instance keeps a hidden reference to an
     * enclosing UserInfo and is created as outer.new Data(). Java serialization of a Data
     * therefore also writes that outer object, which works because UserInfo is Serializable too.
     */
    public class Data implements Serializable {
        /**
         * sex : 1
         * customerId : 123456
         * name : 婴幼儿
         * mobile :
         * headerUrl :
         */

        public int sex;
        public String customerId;
        public String name;
        public String mobile;
        public String headerUrl;

        public int getSex() {
            return sex;
        }

        public String getCustomerId() {
            return customerId;
        }

        public String getName() {
            return name;
        }

        public String getMobile() {
            return mobile;
        }

        public String getHeaderUrl() {
            return headerUrl;
        }

        public void setSex(int sex) {
            this.sex = sex;
        }

        public void setCustomerId(String customerId) {
            this.customerId = customerId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public void setHeaderUrl(String headerUrl) {
            this.headerUrl = headerUrl;
        }

        /**
         * The label is lowercase data, the JSON key name, not the class name.
         */
        @Override
        public String toString() {
            return "data{" +
                    "sex=" + sex +
                    ", customerId='" + customerId + '\'' +
                    ", name='" + name + '\'' +
                    ", mobile='" + mobile + '\'' +
                    ", headerUrl='" + headerUrl + '\'' +
                    '}';
        }
    }
}
