package com.dranovio.virtualcard.bluetooth
