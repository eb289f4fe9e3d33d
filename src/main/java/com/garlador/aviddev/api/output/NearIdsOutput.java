package com.garlador.aviddev.api.output;

import java.util.List;

/**
 * Answer of findNearIds: ids of the users near a point.
 */
public class NearIdsOutput {

    /**
     * Null when the answer carries no ids.
     */
    private List<String> ids;
}
