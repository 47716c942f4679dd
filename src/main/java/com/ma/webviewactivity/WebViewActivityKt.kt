package com.ma.webviewactivity

/**
 * REQUEST CODE завершения приложения
 * */
const val REQUEST_CODE_TERMINATE_APP = 0

const val REQUEST_CODE = 0x0000e298

const val UPLOAD_REQUEST_CODE = 0x000003e9
