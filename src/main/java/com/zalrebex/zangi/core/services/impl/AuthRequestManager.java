/*
 * Runs account and registration requests away from the main thread and delivers their outcome to
 * an AuthCallback. Most methods start a new Thread that posts callback.onStart() to the shared
 * main-looper Handler, makes a blocking call on the ZangiHttpService singleton, and then posts
 * callback.onResult. Because both posts go through the same Handler, onStart is queued before
 * onResult. The token sign-in path and signInWithPassword use the Retrofit callbacks of
 * HTTPServices.INSTANCE instead. Results waiting in the Handler can be dropped with reset(), and
 * one shared instance is reached through getInstance().
 */
package com.zalrebex.zangi.core.services.impl;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.core.enums.UrlType;
import com.zalrebex.zangi.core.interfaces.AuthCallback;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.SignInResponse;
import com.zalrebex.zangi.core.services.AccountService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.NumberUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;
import java.util.Map;

public class AuthRequestManager implements AccountService {

    /**
     * Bound to the main Looper, so Runnables posted from worker threads run on the UI thread.
     * Every thread-based method posts through this one Handler, which is what lets reset() clear
     * all of their pending callbacks at once.
     */
    private Handler mainHandler;

    private final String TAG = AuthRequestManager.class.getCanonicalName();

    /**
     * The constructor is public, so extra instances can exist beside the shared one. Each instance
     * has its own Handler, and reset() on one does not touch results pending on another.
     */
    public AuthRequestManager() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holder idiom: INSTANCE is built on the first call, and JVM class initialization makes that
     * creation happen once even under concurrent calls.
     */
    public static AuthRequestManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String generatePassword() {
        // A random six-character code is made on the device.
        return NumberUtils.randomAlphanumeric(6);
    }

    @Override
    public void getLocation(final AuthCallback callback) {
        // Each call gets a fresh thread with no pooling, so overlapping calls run in parallel and
        // their results can reach the main thread in any order.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onStart();
                        }
                    });
                }

                // An IOException leaves this null, and the callback still receives onResult(null),
                // so callers must handle a null result.
                ServiceResult<Map<String, String>> result = null;
                try {
                    result = ZangiHttpService.getInstance().getLocation(false);
                } catch (IOException e) {
                    AppLogger.logError(TAG, e.getMessage());
                }

                if (callback != null) {
                    // Copied into a final local because result is assigned inside the try and the
                    // anonymous Runnable can only capture effectively final variables.
                    final ServiceResult<Map<String, String>> finalResult = result;
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onResult(finalResult);
                        }
                    });
                }

            }
        });
        thread.start();
    }

    @Override
    public void checkNumber(final String number, final String countryCode, final AuthCallback callback) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // This call is not wrapped in try/catch, so a runtime exception here ends the
                // worker thread after onStart, and no onResult is posted.
                final ServiceResult<String> result = ZangiHttpService.getInstance().checkNumber(number, countryCode, false);
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void verifyNumber(final String number, final String email, final String countryCode, final AuthCallback callback) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onStart();
                        }
                    });
                }

                // The request actually made is checkPasswordExists, which takes the number, email
                // and country code.
                final ServiceResult<String> result = ZangiHttpService.getInstance().checkPasswordExists(number, email, countryCode);
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
        thread.start();
    }


    @Override
    public void verifyPhone(
            final String phoneNumberWithoutCode,
            final String countryCode,
            final String aid,
            final String domain,
            final boolean verifyByAudio,
            final AuthCallback callback) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onStart();
                        }
                    });
                }

                ServiceResult<String> result = null;
                // verifyByAudio picks requestVerifyCode with the "audio" mode string and no
                // domain; otherwise getVerify is called with the domain. The two calls take
                // countryCode and aid in swapped positions: requestVerifyCode(phone, aid,
                // countryCode, ...) versus getVerify(phone, countryCode, aid, ...).
                if (verifyByAudio) {
                    result = ZangiHttpService.getInstance().requestVerifyCode(phoneNumberWithoutCode, aid, countryCode, "audio", false);
                } else {
                    result = ZangiHttpService.getInstance().getVerify(phoneNumberWithoutCode, countryCode, aid, domain, false);
                }
                AppLogger.logInfo(TAG, "verifyByAudio=" + verifyByAudio);
                if (callback != null) {
                    final ServiceResult<String> verifyResult = result;
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onResult(verifyResult);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void signIn(
            final String phone,
            final String countryPhoneCode,
            final String sub,
            final String spredId,
            final String platform,
            final String email,
            final String osVer,
            final String timezone,
            final String deviceId,
            final String lingua,
            final String pushToken,
            final Boolean oldVersion,
            final String nonce,
            final String token,
            final String signature,
            final boolean notFirstInstall,
            final AuthCallback callback) {
        // Passes "" as the second argument, which is countryCode in signInDetailed, so every later
        // argument keeps its position. That countryCode is used only on the oldVersion path.
        signInDetailed(phone, "", countryPhoneCode, sub, spredId, platform, email, osVer, timezone, deviceId, lingua, pushToken, oldVersion, nonce, token, signature, notFirstInstall, callback);
    }

    @Override
    public void signInDetailed(
            final String phone,
            final String countryCode,
            final String countryPhoneCode,
            final String sub,
            final String spredId,
            final String platform,
            final String email,
            final String osVer,
            final String timezone,
            final String deviceId,
            final String lingua,
            final String pushToken,
            final Boolean oldVersion,
            final String nonce,
            final String token,
            final String signature,
            final boolean notFirstInstall,
            final AuthCallback callback) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // oldVersion is a boxed Boolean and is unboxed here, so a null value throws
                // NullPointerException on the worker thread after onStart has been posted. The
                // legacy path makes the blocking signIn call with only the phone and the two
                // codes, then returns before the token path runs.
                if (oldVersion) {
                    final ServiceResult<SignInResponse> result = ZangiHttpService.getInstance().signIn(phone, countryCode, countryPhoneCode, false);
                    if (callback != null) {
                        AuthRequestManager.this.mainHandler.post(new Runnable() {
                            public void run() {
                                callback.onResult(result);
                            }
                        });
                    }
                    return;
                }
                // With no token, the thread ends after onStart has been posted and no onResult
                // follows.
                if (token == null) {
                    return;
                }

                // Sends the phone, countryPhoneCode, sub, spredId, the device fields, email,
                // pushToken, token and signature. countryCode, lingua, nonce and notFirstInstall
                // are not used on this path.
                HTTPServices.INSTANCE.requestSignIn(phone, countryPhoneCode, sub, spredId, platform, email, osVer, timezone, deviceId, pushToken, token, signature, false, new retrofit2.Callback<ServiceResult<SignInResponse>>() {
                    @Override
                    public void onResponse(retrofit2.Call<ServiceResult<SignInResponse>> call, final retrofit2.Response<ServiceResult<SignInResponse>> response) {
                        // A non-successful HTTP status posts nothing, so the callback sees onStart
                        // with no onResult. Only onFailure posts onResult(null).
                        if (response.isSuccessful() && callback != null) {
                            AuthRequestManager.this.mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onResult(response.body());
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<ServiceResult<SignInResponse>> call, Throwable t) {
                        AppLogger.logDebug(TAG, "requestSignIn retrofit error = " + call.toString());
                        if (callback != null) {
                            AuthRequestManager.this.mainHandler.post(new Runnable() {
                                public void run() {
                                    callback.onResult(null);
                                }
                            });
                        }
                    }
                });

            }
        });
        thread.start();
    }

    @Override
    public void login(final String username, final String password, final AuthCallback callback) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onStart();
                        }
                    });
                }
                // Registers the user id and password, with the engine version URL.
                final ServiceResult<LoginResultItem> result = ZangiHttpService.getInstance().registerUser(username, password, ZangiWrapper.getUrlByType(UrlType.ENGINE_VERSION.ordinal()));
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void signInWithPassword(
            final String phone,
            final String countryPhoneCode,
            final String sub,
            final String spredId,
            final String platform,
            final String email,
            final String osVer,
            final String timezone,
            final String deviceId,
            final String lingua,
            final String pushToken,
            final AuthCallback callback) {
        // callback must be non-null here. No thread is started and no Handler is used: onStart
        // runs directly on the caller's thread, and the Retrofit callbacks below call the callback
        // themselves.
        callback.onStart();
        HTTPServices.INSTANCE.requestSignInByPassword(phone, countryPhoneCode, sub, spredId, platform, email, osVer, timezone, deviceId, lingua, pushToken, false, new retrofit2.Callback<ServiceResult<SignInResponse>>() {
            @Override
            public void onResponse(retrofit2.Call<ServiceResult<SignInResponse>> call, retrofit2.Response<ServiceResult<SignInResponse>> response) {
                // A null response, a non-successful status or an empty body returns without
                // calling onResult, so the caller sees only onStart.
                if (response == null || !response.isSuccessful() || response.body() == null) {
                    return;
                }
                callback.onResult(response.body());
            }

            @Override
            public void onFailure(retrofit2.Call<ServiceResult<SignInResponse>> call, Throwable t) {
                callback.onResult(null);
            }
        });
    }

    @Override
    public void setPassword(final String password, final AuthCallback callback) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onStart();
                        }
                    });
                }

                final ServiceResult<LoginResultItem> result = ZangiHttpService.getInstance().setPassword(password);
                if (callback != null) {
                    AuthRequestManager.this.mainHandler.post(new Runnable() {
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            }

        });
        thread.start();
    }

    /**
     * Drops the results of earlier requests still waiting for the main thread, so they do not
     * reach a registration started afresh.
     */
    @Override
    public void reset() {
        // The null token removes every pending Runnable on this Handler, so queued onStart calls
        // are dropped along with onResult calls. Requests already in flight still finish their
        // network call; only their delivery is discarded.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * isEnabled and isReady both return a constant true, so callers that gate on them always
     * proceed.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    private static class InstanceHolder {
        private static final AuthRequestManager INSTANCE = new AuthRequestManager();

        private InstanceHolder() {
        }
    }
}
