package com.garlador.aviddev.model.bo;

public class ContactVerificationResponse {
}
