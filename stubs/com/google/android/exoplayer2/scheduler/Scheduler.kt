// Stand-in for ExoPlayer's Scheduler: the type that DownloadService.getScheduler() returns (the app returns null).
package com.google.android.exoplayer2.scheduler

interface Scheduler
