// Stand-in for the maker's web-service client library: a user of the account (the add-on reads none of its fields).
package com.pelviza.client.resource;

public class UsersResource {
}
