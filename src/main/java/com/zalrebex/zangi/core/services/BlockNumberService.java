package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import java.util.List;

/**
 * Service that keeps the list of blocked numbers. Block and unblock take a whole batch of numbers
 * together with the jid that started the action.
 */
public interface BlockNumberService extends BaseService {

    /**
     * Get whole block numbers list
     *
     * @return block numbers
     */
    List<ZangiBlockNumber> getAllBlockedNumbers();

    /**
     * BlockS user`s number
     *
     * @param numbers numbers to block
     * @param jid     initiator jid
     */
    void blockContacts(List<String> numbers, String jid);

    /**
     * UnBlockS user`s number
     *
     * @param numbers numbers to unblock
     * @param jid     initiator jid
     */
    void unblockContacts(List<String> numbers, String jid);

    /**
     * Clear block numbers list
     */
    void clearBlockedNumbers();



    /**
     * Looks up the block entry for one contact number.
     */
    ZangiBlockNumber getBlockedNumber(String contactNumber);

    void saveBlockedNumber(ZangiBlockNumber blockNumber);
}
