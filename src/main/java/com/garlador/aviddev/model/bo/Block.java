package com.garlador.aviddev.model.bo;

/**
 * Names the block content path (AvidCPHelper.Uris.URI_BLOCK_CONTENT); it holds no data.
 */
public class Block {
}
