/*
 * A mutable holder filled through setters. Only the user id has a getter, so first name, last name
 * and email can be set here but not read back.
 */
package com.renreria.zushi.classes;

/**
 * The signed-in user's details returned by the legacy cloud's login.
 */
public class RenreriaUser {
    private String firstName;
    private String lastName;
    private String email;
    private String userId;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
