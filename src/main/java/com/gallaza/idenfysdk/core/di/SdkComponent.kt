package com.gallaza.idenfysdk.core.di

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The schedulers the SDK's view models run their work on.
 */
class SchedulerProvider {
    fun io(): Scheduler = Schedulers.io()

    fun ui(): Scheduler = AndroidSchedulers.mainThread()
}

/**
 * What the SDK's screens share.
 */
class SdkComponent {
    private val schedulerProvider = SchedulerProvider()

    fun schedulerProvider(): SchedulerProvider = schedulerProvider
}
