// mraid.js 1.0.0: the MRAID bridge of the AdZone SDK.
// The creative calls mraid.*; each call goes to the SDK as a mraid://<command>?<query> navigation,
// one at a time (the next leaves once the SDK answers with nativeCallComplete or an error).
// The SDK calls mraidbridge.* to set the state, sizes and placement and to fire the events.
(function () {
    var state = 'loading', placementType = 'inline', viewable = false;
    var screenSize = {width: 0, height: 0}, maxSize = {width: 0, height: 0};
    var currentPosition = {x: 0, y: 0, width: 0, height: 0}, defaultPosition = {x: 0, y: 0, width: 0, height: 0};
    var expandProperties = {width: -1, height: -1, useCustomClose: false, isModal: true};
    var orientationProperties = {allowOrientationChange: true, forceOrientation: 'none'};
    var listeners = {}, queue = [], waiting = false;

    function fire(event, args) {
        (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args); });
    }

    function next() {
        if (!waiting && queue.length) {
            waiting = true;
            window.location = queue.shift();
        }
    }

    function send(command, params) {
        var query = [];
        for (var key in params || {}) {
            if (params[key] !== undefined && params[key] !== null) {
                query.push(key + '=' + encodeURIComponent(params[key]));
            }
        }
        queue.push('mraid://' + command + (query.length ? '?' + query.join('&') : ''));
        next();
    }

    window.mraidbridge = {
        setState: function (value) { state = value; fire('stateChange', [state]); },
        setPlacementType: function (value) { placementType = value; },
        setIsViewable: function (value) {
            if (viewable !== value) { viewable = value; fire('viewableChange', [viewable]); }
        },
        setScreenSize: function (width, height) { screenSize = {width: width, height: height}; },
        setMaxSize: function (width, height) { maxSize = {width: width, height: height}; },
        setCurrentPosition: function (x, y, width, height) { currentPosition = {x: x, y: y, width: width, height: height}; },
        setDefaultPosition: function (x, y, width, height) { defaultPosition = {x: x, y: y, width: width, height: height}; },
        notifySizeChangeEvent: function (width, height) { fire('sizeChange', [width, height]); },
        notifyReadyEvent: function () {
            // Tells the SDK that the creative has loaded; an inline ad reports OnLoaded on it.
            send('loaded');
            fire('ready', []);
        },
        notifyErrorEvent: function (message, action) {
            waiting = false;
            fire('error', [message, action]);
            next();
        },
        nativeCallComplete: function (command) {
            waiting = false;
            next();
        }
    };

    window.mraid = {
        getVersion: function () { return '2.0'; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        removeEventListener: function (event, listener) {
            listeners[event] = (listeners[event] || []).filter(function (l) { return listener && l !== listener; });
        },
        getState: function () { return state; },
        getPlacementType: function () { return placementType; },
        isViewable: function () { return viewable; },
        getScreenSize: function () { return screenSize; },
        getMaxSize: function () { return maxSize; },
        getCurrentPosition: function () { return currentPosition; },
        getDefaultPosition: function () { return defaultPosition; },
        getExpandProperties: function () { return expandProperties; },
        setExpandProperties: function (properties) {
            for (var key in properties) { expandProperties[key] = properties[key]; }
        },
        getOrientationProperties: function () { return orientationProperties; },
        setOrientationProperties: function (properties) {
            for (var key in properties) { orientationProperties[key] = properties[key]; }
            send('setOrientationProperties', orientationProperties);
        },
        supports: function (feature) { return false; },
        open: function (url) { send('open', {url: url}); },
        close: function () { send('close'); },
        expand: function (url) {
            send('expand', {url: url, shouldUseCustomClose: expandProperties.useCustomClose});
        },
        useCustomClose: function (useCustomClose) {
            expandProperties.useCustomClose = useCustomClose;
            send('usecustomclose', {shouldUseCustomClose: useCustomClose});
        },
        playVideo: function (url) { send('playVideo', {url: url}); },
        storePicture: function (url) { send('storePicture', {url: url}); },
        createCalendarEvent: function (parameters) { send('createCalendarEvent', {event: JSON.stringify(parameters)}); }
    };
})();
