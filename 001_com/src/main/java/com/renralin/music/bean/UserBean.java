/*
 * Plain user record with token, token_ttl, profile text and ids; user_name and username are
 * separate fields.
 */
package com.renralin.music.bean;

public class UserBean {

    public String token;
    public int token_ttl;
    public String user_name;
    public String username;
    public String hint;
    public String desc;
    public String description;
    public String phone;
    public int user_id;
    public String head_uri;
    public int login_type;


}
