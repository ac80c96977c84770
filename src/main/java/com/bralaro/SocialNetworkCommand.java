/*
 * Command codes carried as the second element of a SocialNetwork request.
 */
package com.bralaro;

enum SocialNetworkCommand {
    Login,

    GetSecurityInfo,

    Logout,

    GetAccountInfo,

    GetServerTime,

    IsLogin,

    SyncBralaRoContacts,

    GetBralaRoContactList,

    ;

}
