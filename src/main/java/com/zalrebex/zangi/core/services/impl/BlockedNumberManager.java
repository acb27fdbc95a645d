/*
 * Keeps a local table of blocked phone numbers in step with the server. blockContacts and
 * unblockContacts send the whole list to ZangiHttpService.blockContacts on the application
 * executor, with the action "add" or "remove". Only when the result is ok do they change local
 * rows through ZangiBlockNumberDao, in onPostExecute on the main thread. The remaining methods are
 * direct DAO reads and writes on the caller's thread. One shared instance comes from
 * getInstance().
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.dataaccess.dao.ZangiBlockNumberDao;
import com.zalrebex.zangi.core.services.BlockNumberService;
import com.zalrebex.zangi.core.util.AppLogger;
import com.zalrebex.zangi.core.util.PhoneUtils;

import java.io.IOException;
import java.util.List;

public class BlockedNumberManager extends ServiceBase implements BlockNumberService {
    ZangiBlockNumberDao dao = null;
    /**
     * Java runs field initializers before the constructor body, so this application context is
     * already set when the constructor builds the DAO with it.
     */
    Context context = MainApplication.Companion.getContext();

    public BlockedNumberManager() {
        dao = new ZangiBlockNumberDao(context);
    }

    public static BlockedNumberManager getInstance() {
        return BlockedNumberManager.InstanceHolder.INSTANCE;
    }

    @Override
    public void unblockContacts(final List<String> numbers, final String countryCode) {
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... voids) {
                // Runs on an executor thread; the network call must stay out of onPostExecute,
                // which runs on the main thread.
                return runRequest(voids);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> booleanServiceResult) {
                handleResult(booleanServiceResult);
            }


            protected ServiceResult<Boolean> runRequest(Void... voids) {
                // An IOException is printed and leaves this null, which handleResult treats as a
                // failed request, so no local rows change.
                ServiceResult<Boolean> result1 = null;
                try {
                    result1 = ZangiHttpService.getInstance().blockContacts(numbers, "remove", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result1;
            }


            protected void handleResult(ServiceResult<Boolean> handlerResult) {
                super.onPostExecute(handlerResult);

                // A null or non-ok result leaves the local table untouched.
                if (handlerResult == null || !handlerResult.isOk()) {
                    return;
                }

                for (int i = 0; i < numbers.size(); i++) {
                    ZangiBlockNumber zangiBlockNumber = new ZangiBlockNumber();
                    zangiBlockNumber.setBlockedNumber(numbers.get(i));
                    zangiBlockNumber.setBlockedExField("");

                    // Local rows are deleted both by the number as given, matching how this class
                    // saves them, and by the parsed number in the country code.
                    unblockNumber(numbers.get(i));
                    unblockNumber(String.valueOf(PhoneUtils.parsePhoneToLong(numbers.get(i), countryCode)));
                    getAllBlockedNumbers();

                }
            }
        };
        // The task runs on the executor supplied by MainApplication instead of AsyncTask's default
        // one.
        task.executeOnExecutor(MainApplication.Companion.getExecutor());
    }


    @Override
    public void blockContacts(final List<String> numbers, final String countryCode) {
        AsyncTask<Void, Void, ServiceResult<Boolean>> task = new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... voids) {
                return runRequest(voids);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> booleanServiceResult) {
                handleResult(booleanServiceResult);
            }


            protected ServiceResult<Boolean> runRequest(Void... voids) {
                for (String number : numbers) {
                    AppLogger.logInfo("blockContactNumber", "blockContactNumber -> " + number);
                }
                ServiceResult<Boolean> result1 = null;
                try {
                    // The action string "add" tells the server to block; unblockContacts sends
                    // "remove" through the same call.
                    result1 = ZangiHttpService.getInstance().blockContacts(numbers, "add", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result1;
            }


            protected void handleResult(ServiceResult<Boolean> handlerResult) {
                super.onPostExecute(handlerResult);

                // Rows are saved only on success, one per number, storing the number exactly as
                // passed with an empty extra field.
                if (handlerResult != null && handlerResult.isOk()) {
                    for (int i = 0; i < numbers.size(); i++) {
                        ZangiBlockNumber zangiBlockNumber = new ZangiBlockNumber();
                        zangiBlockNumber.setBlockedNumber(numbers.get(i));
                        zangiBlockNumber.setBlockedExField("");
                        saveBlockedNumber(zangiBlockNumber);
                    }
                }
                // The broadcast goes out whether the request succeeded or failed, and its number
                // extra is empty, so receivers learn only that block state may have changed.
                sendBlockBroadcast();
            }
        };
        task.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    private void sendBlockBroadcast() {
        Intent intent = new Intent("com.pcglobalco.bingotelapp.BLOCK_CONTACT");
        String e = "";
        intent.putExtra("com.pcglobalco.bingotelapp.BLOCK_CONTACT_NUMBER", e);
        context.sendBroadcast(intent);
    }

    @Override
    public void clearBlockedNumbers() {
        // Clears local rows only; nothing is sent to the server.
        this.dao.deleteAll();
    }

    @Override
    public ZangiBlockNumber getBlockedNumber(String number) {
        return this.dao.getByNumber(number);
    }

    /**
     * Deletes the local row only; the server is not told.
     */
    public void unblockNumber(String number) {
        this.dao.deleteByNumber(number);
    }

    @Override
    public void saveBlockedNumber(ZangiBlockNumber blockedNumber) {
        this.dao.insert2(blockedNumber);
    }

    @Override
    public List<ZangiBlockNumber> getAllBlockedNumbers() {
        return this.dao.getAll();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    /**
     * isActive and isSuspended both return true, with no state behind either.
     */
    @Override
    public boolean isSuspended() {
        return true;
    }

    private static class InstanceHolder {
        private static final BlockedNumberManager INSTANCE = new BlockedNumberManager();

        private InstanceHolder() {
        }
    }
}
