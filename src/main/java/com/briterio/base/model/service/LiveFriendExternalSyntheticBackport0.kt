package com.briterio.base.model.service
