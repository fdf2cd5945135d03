package com.briteria.dapp.data
