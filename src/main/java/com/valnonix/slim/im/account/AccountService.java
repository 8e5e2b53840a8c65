/*
 * Declares the Retrofit account endpoints, each returning an rx Observable of the decoded
 * response. Every call sends its request object as the JSON body, except resetUserPassword, which
 * sends only an email as a query parameter.
 */
package com.valnonix.slim.im.account;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public interface AccountService {

    @POST("/api/device/register")
    Observable<DeviceResponse> registerDevice(@Body DeviceRequest deviceRequest);

    /**
     * createAccount and registerAccount post to the same path but send different bodies and expect
     * different response types.
     */
    @POST("/api/user/account")
    Observable<DeviceResponse> createAccount(@Body AccountCreateRequest request);

    @POST("/api/user/account")
    Observable<ApiResponse> registerAccount(@Body AccountRegisterRequest request);

    @POST("/api/user/activate")
    Observable<DeviceResponse> activateAccount(@Body AccountActivateRequest request);

    /**
     * teamId is substituted into the {team} segment of the path.
     */
    @POST("/api/team/{team}/invitations")
    Observable<InviteResponse> inviteColleagues(@Path("team") long teamId,
                                                @Body InvitationRequest request);

    @POST("/api/user/set_password")
    Observable<ApiResponse> setPassword(@Body SetPasswordRequest request);

    @POST("/api/device/logout")
    Observable<ApiResponse> logout(@Body LogoutRequest request);

    @POST("/api/user/change_password")
    Observable<ResetPasswordResponse> resetPassword(@Body ResetPasswordRequest request);

    /**
     * The email is added to the query string, giving a GET of the form
     * forgot_password?email=value.
     */
    @GET("/api/user/forgot_password")
    Observable<ApiResponse> resetUserPassword(@Query("email") String email);
}
