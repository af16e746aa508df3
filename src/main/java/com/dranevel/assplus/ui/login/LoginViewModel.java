package com.dranevel.assplus.ui.login;

import android.app.Activity;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.dranevel.assplus.network.VolleyCallBack;
import com.dranevel.assplus.object.LoggedInUser;
import com.dranevel.assplus.object.LoginRepository;

/**
 * Sign-in of the settings screen: the name of the signed-in user arrives in getLoginSuccess(),
 * the server's Error of a refused sign-in in getLoginError().
 */
public class LoginViewModel extends ViewModel {

    private MutableLiveData<String> loginSuccess = new MutableLiveData<>();
    private MutableLiveData<String> loginError = new MutableLiveData<>();
    private LoginRepository loginRepository;

    /**
     * Package-private, so only code in this package can build it with its repository.
     */
    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    /**
     * Display name of the signed-in user.
     */
    public LiveData<String> getLoginSuccess() {
        return loginSuccess;
    }

    /**
     * Error sent by the server when the sign-in is refused.
     */
    public LiveData<String> getLoginError() {
        return loginError;
    }

    public void login(Activity activity, String account, String username, String password, String deviceId) {
        loginRepository.login(activity, account, username, password, deviceId, new VolleyCallBack() {
            @Override
            public void onSuccess(Object result) {
                LoggedInUser user = (LoggedInUser) result;
                // The display name comes from the user id given at sign-in, not from server data.
                // setValue must run on the main thread, so this callback must arrive there.
                loginSuccess.setValue(new LoggedInUserView(user.getUserId()).getDisplayName());
            }

            @Override
            public void onError(String error) {
                // Each error replaces the last one; observers are notified again even when the
                // text is the same.
                loginError.setValue(error);
            }
        });
    }
}
