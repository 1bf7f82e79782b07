// fm.js 1.0.0: the AdZone SDK's own script bundle, beside mraid.js. It holds nothing more yet.
window.adzone = {jsVersion: '1.0.0'};
