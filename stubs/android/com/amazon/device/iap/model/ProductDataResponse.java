// Stand-in for Amazon Appstore in-app purchasing's ProductDataResponse; the app never asks for product data,
// so the local billing service never sends one.
package com.amazon.device.iap.model;

public class ProductDataResponse {
}
