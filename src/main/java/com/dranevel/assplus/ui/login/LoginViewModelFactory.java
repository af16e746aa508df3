/*
 * Lets a ViewModelProvider build LoginViewModel, handing it the repository from
 * LoginRepository.getInstance with a new LoginDataSource.
 */
package com.dranevel.assplus.ui.login;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.dranevel.assplus.object.LoginDataSource;
import com.dranevel.assplus.object.LoginRepository;

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 * Required given LoginViewModel has a non-empty constructor
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // True when the requested class is LoginViewModel or one of its supertypes; any other
        // class throws below.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(LoginRepository.getInstance(new LoginDataSource()));
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
